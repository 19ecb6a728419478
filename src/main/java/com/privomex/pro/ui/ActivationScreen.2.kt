package com.privomex.pro.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private fun readCode(state: MutableState<String>): String = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appendDigit(locked: Boolean, code: MutableState<String>, error: MutableState<String?>, char: Char) {
    // Typed input accepts digits only and stops at six. Paste replaces the whole code instead.
    if (!locked && char.isDigit() && readCode(code).length < 6) {
        setCode(code, readCode(code) + char)
        setError(error, null)
    }
}

private fun eraseDigit(locked: Boolean, code: MutableState<String>) {
    if (!locked && readCode(code).isNotEmpty()) setCode(code, readCode(code).dropLast(1))
}

private fun clearCode(locked: Boolean, code: MutableState<String>, error: MutableState<String?>) {
    if (!locked) {
        setCode(code, "")
        setError(error, null)
    }
}

private fun pasteCode(locked: Boolean, context: Context, code: MutableState<String>, error: MutableState<String?>) {
    if (locked) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Any failure while reading the clipboard, or a missing or empty clip, yields an empty string,
    // which matches nothing and so shows the error below.
    val pasted = runCatching {
        clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    }.getOrNull().orEmpty()
    // Picks a standalone run of exactly six digits out of the clipboard text.
    val digits = Regex("(?<!\\d)(\\d{6})(?!\\d)").find(pasted)?.value
    if (digits != null) {
        setCode(code, digits)
        setError(error, null)
    } else {
        // The code already entered is kept when no match is found.
        setError(error, "Nenhum código de 6 dígitos encontrado.")
    }
}

private fun submitCode(locked: Boolean, onSubmit: (String) -> Unit, code: MutableState<String>, error: MutableState<String?>) {
    // Submits only at exactly six digits. The error is cleared before the callback, so any error
    // that onSubmit sets is not wiped afterwards.
    if (!locked && readCode(code).length == 6) {
        setError(error, null)
        onSubmit(readCode(code))
    }
}

@Composable
private fun ActivationBackdrop(compact: Boolean) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF03060B), Color(0xFF061020), Color(0xFF03060B))
            )
        )
        val glowA = Offset(size.width * 0.14f, size.height * 0.18f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x30D6B25E), Color(0x00D6B25E)),
                center = glowA,
                radius = size.width * 0.42f
            ),
            radius = size.width * 0.42f,
            center = glowA
        )
        val glowB = Offset(size.width * 0.82f, size.height * 0.45f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x332F7DFF), Color(0x002F7DFF)),
                center = glowB,
                radius = size.height * 0.7f
            ),
            radius = size.height * 0.7f,
            center = glowB
        )

        val spacing = size.width / 15f
        val strokePx = if (compact) 0.8.dp.toPx() else 1.1.dp.toPx()
        // Lines start at i = -3 because each slopes right by 0.8 of the height. With a width of
        // 1500, spacing is 100 and the top ends run from x = -300 to 1700, so the slanted grid
        // reaches both edges.
        for (i in -3 until 18) {
            val x = i * spacing
            // The lines run from -0.1 to 1.1 of the height so their ends fall outside the canvas.
            drawLine(
                color = Color.White.copy(alpha = 0.022f),
                start = Offset(x - size.height * 0.25f, -size.height * 0.1f),
                end = Offset(x + size.height * 0.55f, size.height * 1.1f),
                strokeWidth = strokePx
            )
        }

        // This is drawn last so the darkening from 55% down to the bottom covers the glows and
        // lines too.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.55f to Color.Transparent,
                    1f to Color(0xCC000000)
                )
            )
        )
    }
}
