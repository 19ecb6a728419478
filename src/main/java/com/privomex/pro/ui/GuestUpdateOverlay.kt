/*
 * Shows a full-screen modal dialog that takes the user through updating a guest app, driven by a
 * GuestUpdatePrompt's phase, mandatory flag, size, progress and error. CHOICE and FAILED show
 * action buttons and move focus to the primary one. DOWNLOADING, INSTALLING and OPENING show a
 * progress bar and status label instead. bodyText and progressLabel turn the phase into Portuguese
 * copy, GuestProgressLine draws a determinate or sweeping bar, and GuestAction draws each button
 * with a focus-aware border. The dialog keeps no update state of its own and reports decisions
 * only through the three callbacks.
 */
package com.privomex.pro.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.privomex.launcher.ui.LuxLoadingView
import com.privomex.pro.ui.diagnostics.DiagnosticEntry

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Shared palette: panel fill, accent for the bar and primary button, body text, and the bar track
 * and secondary-button border.
 */
private val GuestPanel = Color(0xFF0C111A)
private val GuestGold = Color(0xFFE4C06B)
private val GuestMist = Color(0xFFEAEFF6)
private val GuestLine = Color(0xFF2A3446)

/**
 * Alerta de atualização do aplicativo convidado.
 */
@Composable
internal fun GuestUpdateOverlay(
    prompt: GuestUpdatePrompt,
    onUpdate: () -> Unit,
    onSkip: () -> Unit,
    onDiagnostics: () -> Unit,
) {
    // Attached only to the primary button, so the LaunchedEffect below can move focus there.
    val actionFocus = remember { FocusRequester() }
    // True whenever the user has to decide (first offer or after a failure); every other phase
    // shows progress and offers no buttons.
    val choice = prompt.phase == GuestUpdatePhase.CHOICE ||
        prompt.phase == GuestUpdatePhase.FAILED
    // Skipping through back press or dismissal is allowed only while buttons are shown and the
    // update is optional, so a running download or install cannot be dismissed.
    val skippable = choice && !prompt.mandatory
    // Keyed on phase, so the request runs again on each phase change; for example, DOWNLOADING to
    // FAILED puts focus on "Tentar novamente". The 150 ms delay gives the button time to be
    // composed, and runCatching keeps a failed focus request from crashing the dialog.
    LaunchedEffect(prompt.phase) {
        if (!choice) return@LaunchedEffect
        delay(150)
        runCatching { actionFocus.requestFocus() }
    }
    // Locale.US fixes the decimal point and 1_048_576 gives mebibytes, so 5_242_880 bytes becomes
    // "5.0 MB". A size of zero or below yields an empty string, which drops the suffix from the
    // version line.
    val size = if (prompt.sizeBytes > 0) {
        "%.1f MB".format(Locale.US, prompt.sizeBytes / 1_048_576.0)
    } else {
        ""
    }
    // Tapping the backdrop never skips, and a dismiss request reaches onSkip only when skippable;
    // turning off the default width lets the backdrop cover the whole screen.
    Dialog(
        onDismissRequest = { if (skippable) onSkip() },
        properties = DialogProperties(
            dismissOnBackPress = skippable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Fundo quase opaco que cobre toda a tela por trás do painel.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.84f)),
            contentAlignment = Alignment.Center,
        ) {
            // Pinned to the backdrop's top-right corner, outside the panel, so diagnostics stay
            // reachable in every phase, including mandatory ones.
            DiagnosticEntry(
                onDiagnostics,
                Modifier.align(Alignment.TopEnd).padding(12.dp),
            )
            // Modifier order matters here. The width is capped at 560 dp and then takes 86% of
            // what remains. The outer padding keeps a margin from the screen edges. Clip,
            // background and border come before verticalScroll, so the rounded frame stays fixed
            // while the content scrolls. The inner padding comes after the scroll, so it scrolls
            // with the content.
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(.86f)
                    .padding(vertical = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(GuestPanel)
                    .border(BorderStroke(1.dp, Color(0x66E4C06B)), RoundedCornerShape(16.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Hosts the existing Android view as a 60 dp decorative header; the factory
                // receives the Context.
                AndroidView(
                    factory = { LuxLoadingView(it) },
                    modifier = Modifier.height(60.dp).fillMaxWidth(),
                )
                Text(
                    "ATUALIZAÇÃO DO APLICATIVO",
                    color = GuestGold.copy(alpha = .85f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.8.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    prompt.appName,
                    color = GuestMist,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // Gives, for example, "Versão 2.3 · 5.0 MB", or only "Versão 2.3" when the size is
                // unknown.
                Text(
                    "Versão ${prompt.version}" + if (size.isBlank()) "" else " · $size",
                    color = GuestMist.copy(alpha = .60f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    text = bodyText(prompt),
                    color = GuestMist.copy(alpha = .78f),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // Progress bar and label appear only in DOWNLOADING, INSTALLING and OPENING.
                if (!choice) {
                    Spacer(Modifier.height(18.dp))
                    GuestProgressLine(prompt.progress)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        progressLabel(prompt),
                        color = GuestGold,
                        fontSize = 12.sp,
                    )
                }

                // The error text appears only in FAILED and only when the prompt carries one; it
                // is cut to four lines so the buttons stay visible.
                if (prompt.phase == GuestUpdatePhase.FAILED) {
                    prompt.error?.let {
                        Spacer(Modifier.height(14.dp))
                        Text(
                            it,
                            color = Color(0xFFE5A0A0),
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // The weights 1 and .75 make the skip button narrower than the primary one. For a
                // mandatory prompt only the primary button is shown, and it fills the row.
                if (choice) {
                    Spacer(Modifier.height(20.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        GuestAction(
                            if (prompt.phase == GuestUpdatePhase.FAILED)
                                "Tentar novamente" else "Atualizar e abrir",
                            primary = true,
                            enabled = true,
                            focusRequester = actionFocus,
                            modifier = Modifier.weight(1f),
                            onClick = onUpdate,
                        )
                        // Mirrors skippable: a mandatory update offers no way past it, not even
                        // after a failure.
                        if (!prompt.mandatory) {
                            GuestAction(
                                if (prompt.phase == GuestUpdatePhase.FAILED)
                                    "Pular e abrir" else "Pular desta vez",
                                primary = false,
                                enabled = true,
                                focusRequester = null,
                                modifier = Modifier.weight(.75f),
                                onClick = onSkip,
                            )
                        }
                    }
                } else if (prompt.mandatory) {
                    // In progress phases of a mandatory update, this explains why there is no skip
                    // option.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Esta versão é obrigatória para abrir o aplicativo.",
                        color = GuestMist.copy(alpha = .55f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * The when is exhaustive over GuestUpdatePhase, so adding a phase forces a new text here. Only the
 * DOWNLOADING text changes with the mandatory flag.
 */
private fun bodyText(prompt: GuestUpdatePrompt): String = when (prompt.phase) {
    GuestUpdatePhase.CHOICE ->
        "A versão instalada é anterior à publicada na Loja. Atualize para abrir com a versão mais recente."
    GuestUpdatePhase.DOWNLOADING ->
        (if (prompt.mandatory) "Atualização obrigatória. " else "") +
            "A Loja baixa e confere o arquivo antes de instalar. Seus dados do aplicativo são preservados."
    GuestUpdatePhase.INSTALLING ->
        "O aplicativo está sendo atualizado sem apagar seus dados."
    GuestUpdatePhase.OPENING ->
        "Tudo pronto. Abrindo o aplicativo."
    GuestUpdatePhase.FAILED ->
        "A atualização não foi concluída. Seus dados do aplicativo continuam intactos."
}

/**
 * Called only outside CHOICE and FAILED, so else in practice covers OPENING. A known download
 * percentage is clamped, so 130 shows as "100%"; a null progress drops the percentage.
 */
private fun progressLabel(prompt: GuestUpdatePrompt): String = when (prompt.phase) {
    GuestUpdatePhase.DOWNLOADING ->
        prompt.progress?.let {
            "Baixando e conferindo… ${it.coerceIn(0, 100)}%"
        } ?: "Baixando e conferindo…"
    GuestUpdatePhase.INSTALLING -> "Instalando atualização…"
    else -> "Abrindo…"
}

/**
 * Null progress gives an indeterminate sweeping segment, and any number gives a bar filled to that
 * percentage.
 */
@Composable
private fun GuestProgressLine(progress: Int?) {
    val shape = RoundedCornerShape(4.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(7.dp)
            .clip(shape)
            .background(GuestLine),
    ) {
        if (progress == null) {
            // The infinite transition exists only in this branch, so nothing animates once a
            // percentage is known.
            val transition = rememberInfiniteTransition(label = "guest-update")
            val phase by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(durationMillis = 1_100, easing = LinearEasing),
                ),
                label = "guest-update-position",
            )
            // The segment is 38% of the track, and the offset runs from 0 to maxWidth minus
            // segment, so it never leaves the track. On a 300 dp track the 114 dp segment slides
            // from 0 to 186 dp in 1.1 s, then restarts at 0.
            val segment = maxWidth * .38f
            Box(
                Modifier
                    .offset(x = (maxWidth - segment) * phase)
                    .width(segment)
                    .fillMaxHeight()
                    .background(GuestGold),
            )
        } else {
            // The clamped percentage becomes a width fraction, so 42 fills 0.42 of the track and
            // -5 fills none.
            Box(
                Modifier
                    .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                    .fillMaxHeight()
                    .background(GuestGold),
            )
        }
    }
}

/**
 * A button-like Box whose border reflects keyboard or remote focus; an optional requester lets the
 * caller move focus to it.
 */
@Composable
private fun GuestAction(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same source is given to clickable below, so the focus state collected here is the
    // clickable's own.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(9.dp)
    // The focusRequester is attached before clickable so it targets this button's focus node. The
    // focused border goes to 2 dp white, which is the only focus cue, because the default
    // indication mainly shows presses.
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(44.dp)
            .clip(shape)
            .background(if (primary) GuestGold else Color(0xFF070C14), shape)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) Color.White else if (primary) Color(0x88F6DE9F) else GuestLine,
                shape,
            )
            .clickable(interaction, LocalIndication.current, enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                // The disabled colour wins over the primary one, so a disabled primary button also
                // shows dimmed text.
                !enabled -> GuestMist.copy(alpha = .35f)
                // Dark text on the accent fill of the primary button.
                primary -> Color(0xFF231A06)
                else -> GuestMist.copy(alpha = .85f)
            },
            fontSize = 14.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
