/*
 * Renders a device-activation screen where the user enters a six-digit code with an on-screen
 * keypad or by pasting it from the clipboard, then submits it through a callback. The entered code
 * and the local error text live in two MutableState holders created in ActivateScreen. Those
 * holders are passed to the action builders for submit, paste and keypad, while CodeBoxes, the
 * Ativar button's enabled state and the feedback line read them, so every change to them
 * recomposes the form. The internal helpers appendDigit, eraseDigit, clearCode, pasteCode and
 * submitCode change the holders only when they are not locked, and each caps the code at six
 * digits. Focus is steered to the keypad through a shared FocusRequester and a hidden one-pixel
 * focus gate, and the layout switches between compact, medium and stacked forms based on the
 * available size.
 */
package com.privomex.pro.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.privomex.pro.ui.diagnostics.DiagnosticEntry
import kotlinx.coroutines.delay

/**
 * Shared palette for this screen: gold marks accents, focus and enabled glyphs, mist is the text
 * colour at different alphas, and line and key are the outline and the keypad key fill.
 */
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
    // Read once and kept by remember for as long as this screen stays in composition; when the
    // secure setting returns null, the literal "sem-id" is shown in the info bar instead.
    val deviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id" }
    // The holder itself is kept, not only its delegated value, because it is passed as a whole to
    // the action builders below; `code` reads and writes the same state, so both routes see one
    // value.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // Same pattern as codeState: errorState is handed to the action builders, and localError is
    // the delegated view used by the feedback line.
    val errorState = remember { mutableStateOf<String?>(null) }
    var localError by errorState
    // keypadFocused is true while any key inside the keypad Box holds focus; gateFocused and
    // gateRetired drive the hidden focus gate, which exists only until one of them ends it.
    var keypadFocused by remember { mutableStateOf(false) }
    var gateFocused by remember { mutableStateOf(false) }
    var gateRetired by remember { mutableStateOf(false) }
    val keypadRequester = remember { FocusRequester() }
    // Once the focus gate receives focus, hand it over to the first keypad key.
    LaunchedEffect(gateFocused) {
        // The effect restarts each time gateFocused changes and does nothing when it is false; if
        // focus leaves the gate within the 150 ms delay, the key change cancels the effect before
        // the request runs. runCatching swallows the IllegalStateException that requestFocus
        // throws when the requester is not yet attached to a node.
        if (!gateFocused) return@LaunchedEffect
        delay(150)
        runCatching { keypadRequester.requestFocus() }
    }

    fun activate() {
        if (busy || code.length != 6) return
        localError = null
        onActivate(code)
    }

    fun appendDigit(digit: Char) {
        if (busy || code.length >= 6) return
        code += digit
        localError = null
    }

    fun deleteDigit() {
        if (busy || code.isEmpty()) return
        code = code.dropLast(1)
    }

    fun clearCode() {
        if (busy) return
        code = ""
        localError = null
    }

    // Breakpoints, for example: at 900 x 400 dp, compact is true (height under 460), so medium is
    // false and stacked is false; at 1000 x 700 dp, medium is true; at 560 x 800 dp, stacked is
    // true and the brand column is hidden.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = maxHeight < 460.dp
        val medium = !compact && maxWidth < 1080.dp
        val stacked = maxWidth < 620.dp
        // Drawn first inside the Box, so the form, the info bar and the diagnostics entry that
        // follow are painted over it.
        ActivationBackdrop(compact = compact)
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 18.dp else 30.dp, vertical = if (compact) 10.dp else 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this row all the height the info bar and its spacer leave over,
            // which keeps the info bar at the bottom.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The brand column appears only when the width is 620 dp or more; its width is
                // 176, 190 or 250 dp for the compact, medium and wide forms.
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
                // Form column; it shares the row width with the keypad but never grows past 400 dp
                // (compact) or 420 dp, and it centres its children only in the stacked form.
                Column(
                    Modifier.weight(1f).widthIn(max = if (compact) 400.dp else 420.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = if (stacked) Alignment.CenterHorizontally else Alignment.Start
                ) {
                    // Invisible focus gate, shown until the keypad has focus or the gate has been left.
                    if (!keypadFocused && !gateRetired) {
                        // A 1 dp focusable box that takes the first focus; when it gains focus,
                        // the LaunchedEffect above moves focus to the first keypad key, and the
                        // resulting keypad focus removes the box from composition.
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
                    // In the stacked form the boxes are centred to match the column; otherwise
                    // they sit at the start under the heading.
                    CodeBoxes(code, compact, Modifier.align(if (stacked) Alignment.CenterHorizontally else Alignment.Start))
                    Spacer(Modifier.height(if (compact) 12.dp else 16.dp))
                    // Enabled only when not busy and the code is exactly six characters long, for
                    // example "12345" keeps it disabled; while busy the label reads "Ativando…".
                    PrimaryAction(
                        text = if (busy) "Ativando…" else "Ativar",
                        enabled = !busy && code.length == 6,
                        compact = compact,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = SubmitAction(busy, onActivate, codeState, errorState)
                    )
                    Spacer(Modifier.height(if (compact) 8.dp else 10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Paste is disabled while busy, but Voltar stays enabled so the user can
                        // always leave; both share the row width equally through weight(1f).
                        SecondaryAction("Colar código", ActivationIcon.CLIPBOARD, compact, !busy, Modifier.weight(1f), onClick = PasteAction(busy, context, codeState, errorState))
                        SecondaryAction("Voltar", ActivationIcon.BACK, compact, true, Modifier.weight(1f), onBack)
                    }
                    Spacer(Modifier.height(if (compact) 5.dp else 7.dp))
                    // A local error, for example from a failed paste, takes precedence over the
                    // message passed in by the caller.
                    ActivationFeedback(localError ?: message, busy, compact)
                }
                Spacer(Modifier.width(if (compact) 18.dp else if (medium) 24.dp else 36.dp))
                // hasFocus rather than isFocused, so keypadFocused turns true when any key inside
                // this Box is focused, which is what removes the focus gate.
                Box(
                    modifier = Modifier.onFocusChanged { keypadFocused = it.hasFocus },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Keypad width follows the same breakpoints: 228 dp compact, 240 dp medium,
                    // 300 dp wide; its keys are enabled only while not busy.
                    KeypadPanel(
                        compact,
                        if (compact) 228.dp else if (medium) 240.dp else 300.dp,
                        !busy,
                        keypadRequester,
                        CharAppendAction(busy, codeState, errorState),
                        EraseAction(busy, codeState),
                        ClearAction(busy, codeState, errorState)
                    )
                }
            }
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            ActivationInfoBar(licenseLabel, deviceId, compact)
        }
        // Placed after the Column in the same BoxWithConstraints, so it is drawn on top and
        // anchored 10 dp inside the top-right corner.
        DiagnosticEntry(onDiagnostics, Modifier.align(Alignment.TopEnd).padding(10.dp))
        // Used only in the non-compact forms.
        if (!compact) RequestInitialFocus(keypadRequester, Unit)
    }
}

/**
 * Plain accessors over the state holders; the internal action functions below read and write the
 * code and the error only through these.
 */
private fun readCode(state: MutableState<String>): String = state.value

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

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

/**
 * Appends only when not locked, the character is a digit and fewer than six characters are
 * present; a seventh digit is ignored, and a successful append clears any error text.
 */
internal fun appendDigit(locked: Boolean, code: MutableState<String>, error: MutableState<String?>, char: Char) {
    if (!locked && char.isDigit() && readCode(code).length < 6) {
        setCode(code, readCode(code) + char)
        setError(error, null)
    }
}

/**
 * Removes the last character when there is one; unlike append and clear, it leaves the error text
 * as it is.
 */
internal fun eraseDigit(locked: Boolean, code: MutableState<String>) {
    if (!locked && readCode(code).isNotEmpty()) setCode(code, readCode(code).dropLast(1))
}

/**
 * Empties the code and clears the error together, unless locked.
 */
internal fun clearCode(locked: Boolean, code: MutableState<String>, error: MutableState<String?>) {
    if (!locked) {
        setCode(code, "")
        setError(error, null)
    }
}

/**
 * Reads the first clipboard item as text and loads a six-digit code from it; nothing happens while
 * locked.
 */
internal fun pasteCode(locked: Boolean, context: Context, code: MutableState<String>, error: MutableState<String?>) {
    if (locked) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // A missing clipboard service, an empty clip or an exception during coercion all end up as an
    // empty string, which then fails the regex below and leads to the error branch.
    val pasted = runCatching {
        clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    }.getOrNull().orEmpty()
    // Picks a standalone run of exactly six digits out of the clipboard text.
    val digits = Regex("(?<!\\d)(\\d{6})(?!\\d)").find(pasted)?.value
    // For example, "Código: 482913." yields "482913", while "1234567" yields null: at each start
    // offset either the lookbehind or the lookahead meets a neighbouring digit.
    if (digits != null) {
        setCode(code, digits)
        setError(error, null)
    } else {
        // On failure only the error text is set; the code already entered stays unchanged.
        setError(error, "Nenhum código de 6 dígitos encontrado.")
    }
}

/**
 * Submits only when not locked and exactly six characters are present; the error is cleared before
 * onSubmit runs, so any message set during that call survives.
 */
internal fun submitCode(locked: Boolean, onSubmit: (String) -> Unit, code: MutableState<String>, error: MutableState<String?>) {
    if (!locked && readCode(code).length == 6) {
        setError(error, null)
        onSubmit(readCode(code))
    }
}

@Composable
private fun ActivationBackdrop(compact: Boolean) {
    // Layers, in order: a dark vertical gradient, a gold glow near the top-left, a blue glow on
    // the right, faint diagonal lines, and a dark fade toward the bottom.
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF03060B), Color(0xFF061020), Color(0xFF03060B))
            )
        )
        // Gold glow centred at 14% of the width and 18% of the height; its radius scales with the
        // width.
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
        // Blue glow radius scales with the height (70%), so on a wide screen it stays a similar
        // size relative to the screen height.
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

        // Lines are spaced a fifteenth of the width apart; i runs from -3 to 17, 21 lines in all,
        // so lines that start left of the canvas still slant into view. Each one runs from 10%
        // above the top to 10% below the bottom, so its ends never show.
        val spacing = size.width / 15f
        val strokePx = if (compact) 0.8.dp.toPx() else 1.1.dp.toPx()
        for (i in -3 until 18) {
            val x = i * spacing
            drawLine(
                color = Color.White.copy(alpha = 0.022f),
                start = Offset(x - size.height * 0.25f, -size.height * 0.1f),
                end = Offset(x + size.height * 0.55f, size.height * 1.1f),
                strokeWidth = strokePx
            )
        }

        // Transparent over the top 55%, then darkening to 80% black at the bottom edge.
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

@Composable
private fun BrandHero(compact: Boolean, width: Dp) {
    // tiny applies only outside the compact form when the width is under 220 dp; with the widths
    // passed by ActivateScreen that means the medium form (190 dp).
    val tiny = !compact && width < 220.dp
    val wordmarkSize = when { compact -> 25.sp; tiny -> 30.sp; else -> 36.sp }
    Column(Modifier.width(width), horizontalAlignment = Alignment.CenterHorizontally) {
        val logoSize = when {
            compact -> 132.dp
            tiny -> 154.dp
            else -> 182.dp
        }
        // The logo view is 1.143 times as tall as it is wide, for example 182 x about 208 dp in
        // the wide form.
        AndroidView(
            factory = BrandHeroLoadingFactory,
            modifier = Modifier.size(logoSize, logoSize * 1.143f)
        )
        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("LUX", color = ActGold, fontSize = wordmarkSize, fontWeight = FontWeight.Bold,
                letterSpacing = if (compact) 3.sp else 4.sp)
            Text(" ISO", color = ActMist.copy(0.9f), fontSize = wordmarkSize, fontWeight = FontWeight.Light,
                letterSpacing = if (compact) 3.sp else 4.sp)
        }
        Spacer(Modifier.height(if (compact) 2.dp else 5.dp))
        // The tagline is kept to one line; its size steps down from 9 to 8 to 7 sp across the
        // wide, tiny and compact forms.
        Text(
            "SIMPLES  ·  SEGURO  ·  PREMIUM",
            color = ActMist.copy(0.48f),
            fontSize = when { compact -> 7.sp; tiny -> 8.sp; else -> 9.sp },
            letterSpacing = if (compact) 1.5.sp else 2.sp, maxLines = 1,
        )
    }
}

@Composable
private fun ActivationHeading(compact: Boolean) {
    Column {
        // Accent bar above the title.
        Box(
            Modifier.width(if (compact) 30.dp else 38.dp).height(3.dp)
                .background(ActGold, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.height(if (compact) 7.dp else 10.dp))
        Text(
            "Ativação", color = ActMist,
            fontSize = if (compact) 28.sp else 36.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            "Digite o código de 6 dígitos fornecido pelo painel para ativar o seu dispositivo.",
            color = ActMist.copy(0.62f), fontSize = if (compact) 10.5.sp else 12.5.sp,
            lineHeight = if (compact) 14.sp else 17.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Button with a lock glyph and a label; gradient when enabled, a brighter border when focused.
@Composable
private fun PrimaryAction(
    text: String,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The focus state is collected from the same interaction source that clickable uses, so it
    // reflects the button's own focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    val buttonModifier = modifier
        .height(if (compact) 44.dp else 52.dp)
        .clip(shape)
        .background(
            brush = if (enabled) {
                Brush.horizontalGradient(listOf(Color(0xFFF1D287), Color(0xFFD5AB55)))
            } else {
                SolidColor(Color(0xFF211B0F))
            },
            shape = shape,
        )
        .border(
            width = if (focused && enabled) 2.dp else 1.dp,
            color = when {
                !enabled -> Color(0x66E4C06B)
                focused -> Color.White
                else -> Color(0x88F6DE9F)
            },
            shape = shape,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = LocalIndication.current,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The glyph and the text both switch to dark ink on the gold fill when enabled and to
            // translucent gold on the dark fill when disabled.
            ActivationGlyph(
                ActivationIcon.LOCK,
                Color(if (enabled) 0xFF2A2008 else 0xAAE4C06B),
                iconSize = if (compact) 16.dp else 19.dp,
            )
            Spacer(modifier = Modifier.width(if (compact) 8.dp else 10.dp))
            Text(
                text = text,
                color = Color(if (enabled) 0xFF231A06 else 0x99E4C06B),
                fontSize = if (compact) 16.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun SecondaryAction(
    text: String,
    icon: ActivationIcon,
    compact: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Like PrimaryAction, focus is read from the interaction source that is passed to clickable.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    Box(
        modifier = modifier
            .height(if (compact) 36.dp else 44.dp)
            .clip(shape)
            .background(Color(0xFF070D17), shape)
            // Focused, enabled buttons get a thicker gold outline
            .border(
                width = if (focused && enabled) 2.dp else 1.dp,
                color = if (focused && enabled) ActGold else ActLine,
                shape = shape
            )
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon and the label both dim to 35% mist when disabled.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ActivationGlyph(
                icon,
                if (enabled) ActGold else ActMist.copy(alpha = 0.35f),
                if (compact) 14.dp else 16.dp
            )
            Spacer(modifier = Modifier.width(if (compact) 7.dp else 9.dp))
            Text(
                text = text,
                color = ActMist.copy(alpha = if (enabled) 0.88f else 0.35f),
                fontSize = if (compact) 11.5.sp else 13.sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun ActivationFeedback(text: String?, busy: Boolean, compact: Boolean) {
    // While busy, a fixed status text replaces any message; otherwise the text is shown, or
    // nothing when it is null. Gold marks busy and texts starting with "Ativado", and every other
    // text is shown in a red tone.
    val shown = if (busy) "Consultando o painel…" else text.orEmpty()
    val color = when {
        busy -> ActGold
        shown.startsWith("Ativado") -> ActGold
        else -> Color(0xFFE5A0A0)
    }
    // The fixed height keeps the line's space reserved even when shown is empty, so the controls
    // above it do not move as messages come and go.
    Text(
        text = shown,
        color = color,
        fontSize = if (compact) 10.sp else 11.5.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .height(if (compact) 18.dp else 20.dp)
            .fillMaxWidth()
    )
}

// Digit and action keys laid out in rows; the first key receives the focus of firstKey.
@Composable
private fun KeypadPanel(
    compact: Boolean,
    width: Dp,
    enabled: Boolean,
    firstKey: FocusRequester,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit
) {
    // Each string is one row of keys; the last row holds backspace, zero and clear, and its two
    // symbol characters are mapped to icons below.
    val rows = listOf("123", "456", "789", "⌫0✕")
    val gap = if (compact) 6.dp else 8.dp
    val panelShape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    Box(
        modifier = Modifier
            .width(width)
            .clip(panelShape)
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0B1526), Color(0xFF060B14))),
                shape = panelShape
            )
            .border(1.5.dp, Color(0x883268C4), panelShape)
            .padding(if (compact) 9.dp else 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize sizes this box to the panel's padded content area, so the second,
        // fainter outline sits inset from the outer border.
        Box(
            Modifier
                .matchParentSize()
                .border(1.dp, Color(0x331F4E9A), RoundedCornerShape(if (compact) 11.dp else 14.dp))
        )
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the two symbol keys get an icon; every other key is shown and sent as
                    // its character.
                    row.forEachIndexed { keyIndex, key ->
                        val icon = when (key) {
                            '⌫' -> ActivationIcon.BACKSPACE
                            '✕' -> ActivationIcon.CLEAR
                            else -> null
                        }
                        // Only the first key of the first row ("1") gets the shared requester, so
                        // any focus request on it lands there.
                        KeypadKey(
                            if (icon == null) key.toString() else null,
                            icon,
                            compact,
                            enabled,
                            if (rowIndex == 0 && keyIndex == 0) firstKey else null,
                            Modifier.weight(1f),
                            remember(key, onDelete, onClear, onDigit) {
                                {
                                    // remember is keyed on the key and all three callbacks, so the
                                    // lambda is rebuilt whenever a callback instance changes and
                                    // never calls a stale one.
                                    when (key) {
                                        '⌫' -> onDelete()
                                        '✕' -> onClear()
                                        else -> onDigit(key)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

// Keypad key button, the device/license info bar, and their colour constants.


// A single keypad key showing either an icon or a text label; highlighted while focused.
@Composable
private fun KeypadKey(
    label: String?,
    icon: ActivationIcon?,
    compact: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Local per-key flag that drives the highlight; it is updated by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)

    // Modifier order matters: focusRequester and onFocusChanged come before clickable, whose
    // focusable node is the target they attach to and observe.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(if (compact) 44.dp else 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF18140A) else ActKey, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) ActGold else Color(0xFF2B3A54), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Icon keys draw a glyph and the others draw their label; both dim to 30% mist when
        // disabled.
        if (icon != null) {
            ActivationGlyph(icon, if (enabled) ActGold else ActMist.copy(alpha = 0.30f), if (compact) 18.dp else 20.dp)
        } else {
            Text(label.orEmpty(), color = if (enabled) ActMist else ActMist.copy(alpha = 0.30f), fontSize = if (compact) 19.sp else 21.sp, fontWeight = FontWeight.Light)
        }
    }
}

// Row showing the device model, the license environment and the device identifier.
@Composable
private fun ActivationInfoBar(licenseLabel: String, deviceId: String, compact: Boolean) {
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 56.dp)
            .clip(shape)
            .background(Color(0xFF050A12), shape)
            .border(1.dp, Color(0xFF151F30), shape)
            .padding(horizontal = if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Falls back to "Android" when the device model is null or blank.
        val deviceName = if (Build.MODEL.isNullOrBlank()) "Android" else Build.MODEL
        InfoItem(ActivationIcon.MONITOR, deviceName, "Dispositivo", compact, Modifier.weight(1f))
        InfoDivider(compact)
        // Weights 1, 1.35 and 1.15 sum to 3.5, so after the dividers the device, license and
        // identifier items take about 29%, 39% and 33% of the width; a blank license label shows
        // "sem licença".
        InfoItem(ActivationIcon.SHIELD, licenseLabel.ifBlank { "sem licença" }, "Ambiente", compact, Modifier.weight(1.35f))
        InfoDivider(compact)
        InfoItem(ActivationIcon.KEY, deviceId, "Identificador", compact, Modifier.weight(1.15f))
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  HELPER COMPOSABLES
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun InfoItem(
    icon:     ActivationIcon,
    value:    String,
    label:    String,
    compact:  Boolean,
    modifier: Modifier,
) {
    // The value line sits above its smaller caption; only the value ellipsizes when it is too
    // long.
    Row(
        modifier          = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActivationGlyph(icon, ActGold.copy(alpha = .90f), if (compact) 15.dp else 17.dp)
        Spacer(Modifier.width(if (compact) 8.dp else 10.dp))
        Column {
            Text(
                value,
                color = ActMist.copy(alpha = .92f),
                fontSize = if (compact) 10.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                label,
                color = ActMist.copy(alpha = .48f),
                fontSize = if (compact) 8.sp else 9.5.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun InfoDivider(compact: Boolean) {
    // A thin vertical separator between info items, 22 dp tall compact and 28 dp otherwise.
    Box(Modifier.width(1.dp).height(if (compact) 22.dp else 28.dp).background(Color(0xFF1B2637)))
}

@Composable
private fun ActivationGlyph(icon: ActivationIcon, tint: Color, iconSize: Dp) {
    // Dark ink used to cut the keyhole out of the filled lock body.
    val baseColor = Color(0xFF231A06)
    Canvas(Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // Every stroke and line width is 9% of the glyph width, so the glyphs scale evenly, for
        // example about 1.7 dp at 19 dp.
        val stroke = w * 0.09f

        when (icon) {
            // The arc sweeps the upper half of an ellipse, from 180° through 270° to 360°, and the
            // filled body starting at 42% of the height overlaps the shackle's lower ends.
            ActivationIcon.LOCK -> {
                // Shackle
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.28f, h * 0.10f),
                    size = Size(w * 0.44f, h * 0.50f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Body
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.18f, h * 0.42f),
                    size = Size(w * 0.64f, h * 0.48f),
                    cornerRadius = CornerRadius(w * 0.10f, w * 0.10f)
                )
                // Keyhole
                drawCircle(
                    color = baseColor.copy(alpha = if (tint.alpha < 0.5f) 0f else 0.85f),
                    radius = w * 0.055f,
                    center = Offset(w * 0.5f, h * 0.62f)
                )
                // The keyhole is drawn in dark ink at 85% alpha, and made fully transparent when
                // the tint is less than 50% opaque, so a faint lock shows no hole.
                drawRoundRect(
                    color = baseColor.copy(alpha = if (tint.alpha < 0.5f) 0f else 0.85f),
                    topLeft = Offset(w * 0.478f, h * 0.64f),
                    size = Size(w * 0.044f, h * 0.15f),
                    cornerRadius = CornerRadius(w * 0.02f, w * 0.02f)
                )
            }
            // An outlined board with a filled clip tab across its top edge and two text lines, the
            // second one shorter.
            ActivationIcon.CLIPBOARD -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.20f, h * 0.16f),
                    size = Size(w * 0.60f, h * 0.72f),
                    cornerRadius = CornerRadius(stroke, stroke),
                    style = Stroke(width = stroke)
                )
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.38f, h * 0.07f),
                    size = Size(w * 0.24f, h * 0.16f),
                    cornerRadius = CornerRadius(w * 0.05f, w * 0.05f)
                )
                // Lines
                drawLine(tint, Offset(w * 0.34f, h * 0.50f), Offset(w * 0.66f, h * 0.50f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.34f, h * 0.68f), Offset(w * 0.58f, h * 0.68f), strokeWidth = stroke)
            }
            // A horizontal shaft with a rounded chevron at its left end, pointing back.
            ActivationIcon.BACK -> {
                drawLine(tint, Offset(w * 0.82f, h * 0.50f), Offset(w * 0.20f, h * 0.50f), strokeWidth = stroke)
                val p = Path().apply {
                    moveTo(w * 0.44f, h * 0.22f)
                    lineTo(w * 0.18f, h * 0.50f)
                    lineTo(w * 0.44f, h * 0.78f)
                }
                drawPath(p, tint, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // An outlined screen on the upper part of the glyph, with a stand and a base line
            // below it.
            ActivationIcon.MONITOR -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.12f, h * 0.16f),
                    size = Size(w * 0.76f, h * 0.54f),
                    cornerRadius = CornerRadius(w * 0.08f, w * 0.08f),
                    style = Stroke(width = stroke)
                )
                drawLine(tint, Offset(w * 0.5f, h * 0.70f), Offset(w * 0.5f, h * 0.86f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.30f, h * 0.87f), Offset(w * 0.70f, h * 0.87f), strokeWidth = stroke)
            }
            // A shield outline, straight on top and curved toward the bottom point, with a check
            // mark stroked inside.
            ActivationIcon.SHIELD -> {
                val shield = Path().apply {
                    moveTo(w * 0.50f, h * 0.08f)
                    lineTo(w * 0.85f, h * 0.24f)
                    lineTo(w * 0.80f, h * 0.58f)
                    quadraticBezierTo(w * 0.76f, h * 0.78f, w * 0.50f, h * 0.92f)
                    quadraticBezierTo(w * 0.24f, h * 0.78f, w * 0.20f, h * 0.58f)
                    lineTo(w * 0.15f, h * 0.24f)
                    close()
                }
                drawPath(shield, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
                val c = Path().apply {
                    moveTo(w * 0.34f, h * 0.50f)
                    lineTo(w * 0.45f, h * 0.62f)
                    lineTo(w * 0.68f, h * 0.36f)
                }
                drawPath(c, tint, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // A ring at the upper left with a diagonal shaft and two short teeth crossing it near
            // the far end.
            ActivationIcon.KEY -> {
                drawCircle(tint, radius = w * 0.16f, center = Offset(w * 0.30f, h * 0.35f), style = Stroke(width = stroke))
                drawLine(tint, Offset(w * 0.42f, h * 0.47f), Offset(w * 0.84f, h * 0.87f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.66f, h * 0.70f), Offset(w * 0.76f, h * 0.60f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.75f, h * 0.79f), Offset(w * 0.84f, h * 0.70f), strokeWidth = stroke)
            }
            // A left-pointing key outline with an X drawn inside it.
            ActivationIcon.BACKSPACE -> {
                val p = Path().apply {
                    moveTo(w * 0.34f, h * 0.16f)
                    lineTo(w * 0.90f, h * 0.16f)
                    lineTo(w * 0.90f, h * 0.84f)
                    lineTo(w * 0.34f, h * 0.84f)
                    lineTo(w * 0.10f, h * 0.50f)
                    close()
                }
                drawPath(p, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
                drawLine(tint, Offset(w * 0.44f, h * 0.36f), Offset(w * 0.68f, h * 0.64f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.68f, h * 0.36f), Offset(w * 0.44f, h * 0.64f), strokeWidth = stroke)
            }
            // Two crossing diagonals that span 20% to 80% of the glyph on each axis.
            ActivationIcon.CLEAR -> {
                drawLine(tint, Offset(w * 0.20f, h * 0.20f), Offset(w * 0.80f, h * 0.80f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.80f, h * 0.20f), Offset(w * 0.20f, h * 0.80f), strokeWidth = stroke)
            }
            else -> Unit
        }
    }
}

// One row of 6 character boxes showing the typed code. Compact mode tightens
// the box size, the gap between boxes and the corner radius.
@Composable
private fun CodeBoxes(code: String, compact: Boolean, modifier: Modifier = Modifier) {
    // The total row width is 6 x 44 + 5 x 7 = 299 dp in the compact form and 6 x 48 + 5 x 8 = 328
    // dp otherwise, both within the form column's maximum width.
    val boxW  = if (compact) 44.dp else 48.dp
    val boxH  = if (compact) 46.dp else 54.dp
    val gap   = if (compact) 7.dp  else 8.dp
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top) {
        (0 until 6).forEach { i ->
            val ch = code.getOrNull(i)
            // The cursor sits on the first empty box, for example at index 2 for "12"; once all
            // six are filled no box is the cursor.
            val isCursor = i == code.length && code.length < 6
            Box(
                Modifier.width(boxW).height(boxH).background(
                    if (isCursor) Color(0xFF18140A) else Color(0xFF070D17),
                    shape
                ).border(if (isCursor) 2.dp else 1.dp,
                         if (isCursor) ActGold else ActLine, shape),
                contentAlignment = Alignment.Center
            ) {
                // A filled box shows its digit, the cursor box shows a gold bar, and the remaining
                // empty boxes show a short grey dash.
                if (ch != null)
                    Text(ch.toString(), color = ActMist,
                         fontSize = if (compact) 19.sp else 23.sp, fontWeight = FontWeight.Medium)
                else if (isCursor)
                    Box(Modifier.width(2.dp).height(if (compact) 18.dp else 22.dp)
                        .background(ActGold, RoundedCornerShape(1.dp)))
                else
                    Box(Modifier.width(if (compact) 14.dp else 16.dp).height(1.dp)
                        .background(Color(0xFF3A465C)))
            }
        }
    }
}
