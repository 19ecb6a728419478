/*
 * Draws a screen's help chip as an outlined button with rounded 18dp corners and dark fill. The
 * visible text is only "Ajuda", while the semantics carry the fuller "Ajuda e diagnóstico" for
 * accessibility services. The border follows focus: 1dp in translucent gold normally, 2dp and
 * white while the button holds focus. The click is passed straight to the caller's onClick.
 */
package com.privomex.pro.ui.diagnostics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The help entry of a screen: a small focusable chip that opens "Ajuda e diagnóstico". */
@Composable
fun DiagnosticEntry(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The source is remembered so one instance outlives recompositions. It is handed to the button
    // and also read below, which is how the border learns about focus.
    val interaction = remember { MutableInteractionSource() }
    // Turns true while the button holds focus and false when focus leaves. Each change recomposes
    // the chip, so the border width and colour switch with it.
    val focused by interaction.collectIsFocusedAsState()
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = "Ajuda e diagnóstico" },
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) Color.White else Color(0x66D6B25E)),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xCC0A1020), contentColor = Color(0xFFE4C06B)),
        interactionSource = interaction,
    ) {
        Text("Ajuda", fontSize = 13.sp, modifier = Modifier.padding(horizontal = 2.dp))
    }
}
