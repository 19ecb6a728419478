/*
 * Draws a full-screen update dialog whose content is driven only by the caller's flags (checking,
 * checkFailed, downloading, progress, error, permissionMissing) and an optional update. The caller
 * owns all state, and every action goes back out through the callbacks. The composable picks a
 * title, subtitle, body, release notes, progress bar and buttons from these inputs. One shared
 * FocusRequester moves between buttons as the state changes, and a keyed effect re-requests focus
 * after each change. UpAction renders every button with a fixed size and a focus-driven border.
 */
package com.privomex.pro.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.privomex.pro.BuildConfig
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.ui.diagnostics.DiagnosticEntry
import java.util.Locale
import kotlinx.coroutines.delay

private val UpPanel = Color(0xFF0C111A)
private val UpGold = Color(0xFFE4C06B)
private val UpMist = Color(0xFFEAEFF6)
private val UpLine = Color(0xFF2A3446)

@Composable
fun UpdateOverlay(
    update: UpdateManager.UpdateInfo?,
    checking: Boolean,
    checkFailed: Boolean,
    downloading: Boolean,
    progress: Int?,
    error: String?,
    permissionMissing: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    onDiagnostics: () -> Unit,
    onCheckAgain: () -> Unit,
) {
    // A single requester is handed to at most one button per composition, chosen by state, so that
    // button receives the initial focus.
    val primaryFocus = remember { FocusRequester() }
    // A null update is never mandatory, so mandatory implies an update is present.
    val mandatory = update?.mandatory == true
    // Leaving is blocked both for a mandatory update and while a download runs; only the
    // back-press path consults this.
    val canLeave = !mandatory && !downloading

    // Keyed on the flags that move the requester between the settings button, the primary button
    // and the secondary button. The 150 ms delay gives the new composition time to attach the
    // requester first. runCatching absorbs the failure when no button holds it, for example a
    // mandatory update while checking: the primary button has no requester and the secondary
    // button is not drawn.
    LaunchedEffect(permissionMissing, downloading, checking) {
        delay(150)
        runCatching { primaryFocus.requestFocus() }
    }

    // Worked example: 5_242_880 bytes becomes "5.0 MB". A null size or a size of 0 or less gives
    // an empty string, which later suppresses the separator. Locale.US keeps a dot as the decimal
    // mark.
    val sizeLabel = update?.sizeBytes
        ?.takeIf { it > 0L }
        ?.let { String.format(Locale.US, "%.1f MB", it / 1_048_576.0) }
        .orEmpty()

    // Back press is allowed by the dialog but forwarded only when canLeave is true. Outside taps
    // never dismiss.
    Dialog(
        onDismissRequest = { if (canLeave) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.82f)),
            contentAlignment = Alignment.Center,
        ) {
            // The diagnostics entry is drawn in every state, including mandatory updates and
            // downloads.
            DiagnosticEntry(
                onClick = onDiagnostics,
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
            )
            // The card is 86% of the width, capped at 560dp. Scroll comes after clip, so content
            // scrolls inside the rounded card on short screens. The inner padding comes after
            // scroll, so it scrolls with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(0.86f)
                    .padding(vertical = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(UpPanel)
                    .border(BorderStroke(1.dp, Color(0x66E4C06B)), RoundedCornerShape(16.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 24.dp),
            ) {
                // Hosts a View-based loading animation; the factory runs when the view is first
                // created, not on every recomposition.
                AndroidView(
                    factory = { ctx -> LuxLoadingView(ctx) },
                    modifier = Modifier
                        .height(60.dp)
                        .fillMaxWidth(),
                )
                Text(
                    "ATUALIZAÇÕES DO LUX ISO",
                    color = UpGold.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.8.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Order decides precedence: checking beats an available update, and an update
                // beats checkFailed. A failed recheck that still has an update therefore shows the
                // update title.
                Text(
                    when {
                        checking -> "Buscando novidades…"
                        update != null -> if (update.mandatory) "Atualização necessária" else "Nova versão disponível"
                        checkFailed -> "Não foi possível verificar"
                        else -> "Tudo atualizado"
                    },
                    color = UpMist,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                // Version and size are shown only for a known update outside a check; otherwise
                // the installed BuildConfig version is shown.
                Text(
                    buildString {
                        if (update != null && !checking) {
                            append("Nova versão ")
                            append(update.versionName)
                            if (sizeLabel.isNotBlank()) {
                                append(" · ")
                                append(sizeLabel)
                            }
                        } else {
                            append("Versão instalada ${BuildConfig.VERSION_NAME}")
                        }
                    },
                    color = UpMist.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
                // This explanatory line appears only when there is no update or a check is
                // running. The failure text can show only when update is null.
                if (checking || update == null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        when {
                            checking -> "Consultando as atualizações disponíveis para este aparelho."
                            checkFailed -> "A consulta ao servidor não foi concluída. Tente novamente em instantes."
                            else -> "Você está usando a versão mais recente disponível para este aparelho."
                        },
                        color = UpMist.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }

                // Notes are hidden during a check. Their box is capped at 128dp and scrolls on its
                // own, nested inside the card's scroll.
                update?.notes?.takeIf { !checking }?.let { notes ->
                    Spacer(Modifier.height(14.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 128.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF070B12))
                            .padding(12.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text(notes, color = UpMist.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 17.sp)
                    }
                }

                if (permissionMissing) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Permita instalar aplicativos desta fonte para concluir a atualização.",
                        color = Color(0xFFE5A0A0),
                        fontSize = 12.sp,
                    )
                }
                // Null and blank errors are skipped. Longer messages are cut at three lines.
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = Color(0xFFE5A0A0), fontSize = 12.sp, maxLines = 3)
                }

                if (downloading) {
                    Spacer(Modifier.height(18.dp))
                    // A missing progress counts as 0 and is clamped to 0..100 before scaling, so
                    // 57 gives a 0.57 width fraction.
                    val value = (progress ?: 0).coerceIn(0, 100) / 100f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(UpLine),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The gold fill takes the fraction of the track's width, anchored at the
                        // start.
                        Box(Modifier.fillMaxWidth(value).fillMaxHeight().background(UpGold))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Baixando e conferindo… ${progress ?: 0}%", color = UpGold, fontSize = 12.sp)
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A missing install permission replaces the main action with the settings
                    // shortcut, which stays disabled during a download.
                    if (permissionMissing) {
                        UpAction(
                            text = "Abrir ajustes",
                            primary = true,
                            enabled = !downloading,
                            focusRequester = primaryFocus,
                            modifier = Modifier.weight(1f),
                            onClick = onOpenSettings,
                        )
                    } else {
                        // The label follows the same checking, downloading, update, failed order
                        // as the title. Clicking runs onUpdate when an update exists, otherwise
                        // onCheckAgain. While checking, the button is disabled and gives up the
                        // requester to the secondary button.
                        UpAction(
                            text = when {
                                checking -> "Verificando…"
                                downloading -> "Atualizando…"
                                update != null -> "Atualizar agora"
                                checkFailed -> "Tentar novamente"
                                else -> "Verificar novamente"
                            },
                            primary = true,
                            enabled = !downloading && !checking,
                            focusRequester = if (checking) null else primaryFocus,
                            modifier = Modifier.weight(1f),
                            onClick = if (update != null) onUpdate else onCheckAgain,
                        )
                    }
                    // A mandatory update has no secondary button, leaving no in-dialog way to
                    // dismiss.
                    if (!mandatory) {
                        UpAction(
                            text = if (update != null && !checking) "Agora não" else "Voltar",
                            primary = false,
                            enabled = !downloading,
                            focusRequester = if (checking) primaryFocus else null,
                            modifier = Modifier.weight(0.75f),
                            onClick = onDismiss,
                        )
                    }
                }

                // An extra recheck button appears only when an update exists, an error is shown,
                // no download runs and the update is optional. It never takes initial focus.
                if (update != null && !error.isNullOrBlank() && !downloading && !mandatory) {
                    Spacer(Modifier.height(10.dp))
                    UpAction(
                        text = "Consultar versões novamente",
                        primary = false,
                        enabled = !checking,
                        focusRequester = null,
                        onClick = onCheckAgain,
                    )
                }
            }
        }
    }
}

/**
 * Draws one dialog button at a fixed 44dp height. Focus is read from the same interaction source
 * that clickable uses. Disabling it dims the text and turns off clicks without changing the
 * layout.
 */
@Composable
private fun UpAction(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Estado de foco sem reflow: cor e espessura da borda trocam, o tamanho da
    // caixa nunca muda.
    val interaction = remember { MutableInteractionSource() }
    // Updates because clickable reports focus events into this interaction source.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(9.dp)
    val borderWidth = if (focused) 2.dp else 1.dp
    // Focus wins over the primary styling, so a focused primary button gets the white border.
    val borderColor = when {
        focused -> Color.White
        primary -> Color(0x88F6DE9F)
        else -> UpLine
    }
    // The focusRequester modifier is placed before clickable because it attaches to the next focus
    // target in the chain.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(44.dp)
            .clip(shape)
            .background(if (primary) UpGold else Color(0xFF070C14), shape)
            .border(borderWidth, borderColor, shape)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button dims its text whether primary or not. Single-line ellipsis keeps long
        // labels from overflowing the fixed-height box.
        Text(
            text = text,
            color = if (!enabled) UpMist.copy(alpha = 0.35f) else if (primary) Color(0xFF231A06) else UpMist.copy(alpha = 0.85f),
            fontSize = 14.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
