package com.privomex.pro.ui

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privomex.pro.ui.diagnostics.DiagnosticEntry
import kotlinx.coroutines.delay

private val ActInk = Color(0xFF04070D)
private val ActGold = Color(0xFFE4C06B)
private val ActGoldDeep = Color(0xFFB98A37)
private val ActMist = Color(0xFFEAEFF6)
private val ActLine = Color(0xFF243149)
private val ActPanel = Color(0xFF0A1020)
private val ActKey = Color(0xFF0B1322)
private val ActBlue = Color(0xFF2F7DFF)

// Activation form: six-digit code entry with an on-screen keypad, paste, back and diagnostics access.
@Composable
fun ActivateScreen(
    licenseLabel: String,
    message: String?,
    busy: Boolean,
    onBack: () -> Unit,
    onActivate: (String) -> Unit,
    onDiagnostics: () -> Unit
) {
    val context = LocalContext.current
    // ANDROID_ID can come back null, so "sem-id" stands in; remember reads it only once per
    // composition.
    val deviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id" }
    var code by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    var keypadFocused by remember { mutableStateOf(false) }
    var gateFocused by remember { mutableStateOf(false) }
    var gateRetired by remember { mutableStateOf(false) }
    val keypadRequester = remember { FocusRequester() }
    // Once the focus gate receives focus, hand it over to the first keypad key.
    LaunchedEffect(gateFocused) {
        // This effect reruns whenever gateFocused changes, and losing gate focus does nothing.
        if (!gateFocused) return@LaunchedEffect
        // Waits 150 ms before moving focus to the keypad; runCatching keeps a failed focus request
        // from escaping the effect.
        delay(150)
        runCatching { keypadRequester.requestFocus() }
    }

    fun activate() {
        // Activation needs exactly six digits and no request in flight. This mirrors the enabled
        // rule on the primary button.
        if (busy || code.length != 6) return
        localError = null
        onActivate(code)
    }

    fun appendDigit(digit: Char) {
        // Input is capped at six digits; further presses are ignored.
        if (busy || code.length >= 6) return
        code += digit
        localError = null
    }

    fun deleteDigit() {
        if (busy || code.isEmpty()) return
        // Unlike append, paste and clear, deleting a digit does not clear localError.
        code = code.dropLast(1)
    }

    fun clearCode() {
        if (busy) return
        code = ""
        localError = null
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // compact depends on height alone. medium applies only when not compact. stacked is
        // independent and hides the brand hero below 620 dp of width.
        val compact = maxHeight < 460.dp
        val medium = !compact && maxWidth < 1080.dp
        val stacked = maxWidth < 620.dp
        ActivationBackdrop(compact = compact)
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 18.dp else 30.dp, vertical = if (compact) 10.dp else 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (!stacked) {
                    BrandHero(
                        compact,
                        when {
                            compact -> 176.dp
                            medium -> 190.dp
                            else -> 250.dp
                        }
                    )
                    Spacer(Modifier.width(if (compact) 18.dp else if (medium) 24.dp else 42.dp))
                }
                Column(
                    Modifier.weight(1f).widthIn(max = if (compact) 400.dp else 420.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = if (stacked) Alignment.CenterHorizontally else Alignment.Start
                ) {
                    // Invisible focus gate, shown until the keypad has focus or the gate has been left.
                    if (!keypadFocused && !gateRetired) {
                        Box(
                            Modifier
                                .size(1.dp)
                                .focusable()
                                .onFocusChanged { focusState ->
                                    if (gateFocused && !focusState.isFocused) gateRetired = true
                                    gateFocused = focusState.isFocused
                                }
                        )
                    }
                    ActivationHeading(compact)
                    Spacer(Modifier.height(if (compact) 12.dp else 18.dp))
                    CodeBoxes(code, compact, Modifier.align(if (stacked) Alignment.CenterHorizontally else Alignment.Start))
                    Spacer(Modifier.height(if (compact) 12.dp else 16.dp))
                    PrimaryAction(
                        label = if (busy) "Ativando…" else "Ativar",
                        enabled = !busy && code.length == 6,
                        compact = compact,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = ::activate
                    )
                    Spacer(Modifier.height(if (compact) 8.dp else 10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryAction("Colar código", ActivationIcon.CLIPBOARD, compact, !busy, Modifier.weight(1f)) {
                            // busy is checked again here because the click handler can still fire
                            // after busy changes.
                            if (!busy) {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                val clip = clipboard?.primaryClip
                                val text = if (clip != null && clip.itemCount > 0) {
                                    clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
                                } else {
                                    ""
                                }
                                // Paste replaces the code rather than appending: "12-34 56 78"
                                // becomes "123456". An empty or non-text clip leaves an empty
                                // code, clearing any digits already typed.
                                code = text.filter { it.isDigit() }.take(6)
                                localError = null
                            }
                        }
                        // Back stays enabled while busy, unlike the other actions.
                        SecondaryAction("Voltar", ActivationIcon.BACK, compact, true, Modifier.weight(1f), onBack)
                    }
                    Spacer(Modifier.height(if (compact) 5.dp else 7.dp))
                    // A local error, when set, is shown instead of the message passed in.
                    ActivationFeedback(localError ?: message, busy, compact)
                }
                Spacer(Modifier.width(if (compact) 18.dp else if (medium) 24.dp else 36.dp))
                // hasFocus is true while any key inside the keypad holds focus, which removes the
                // focus gate above.
                Box(
                    modifier = Modifier.onFocusChanged { keypadFocused = it.hasFocus },
                    contentAlignment = Alignment.TopStart
                ) {
                    KeypadPanel(
                        compact,
                        if (compact) 228.dp else if (medium) 240.dp else 300.dp,
                        !busy,
                        keypadRequester,
                        ::appendDigit,
                        ::deleteDigit,
                        ::clearCode
                    )
                }
            }
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            ActivationInfoBar(licenseLabel, deviceId, compact)
        }
        DiagnosticEntry(onDiagnostics, Modifier.align(Alignment.TopEnd).padding(10.dp))
        // Initial keypad focus is requested only on non-compact layouts.
        if (!compact) RequestInitialFocus(keypadRequester, Unit)
    }
}
