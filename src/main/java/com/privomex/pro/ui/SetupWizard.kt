/*
 * Draws the first-run screen that asks the user to grant storage access before the app continues,
 * under a local dark theme with gold accents. SetupWizard is the entry point: it picks a stacked
 * or side-by-side layout from the space it has and places the static intro copy (SetupIntro) next
 * to the action card (SetupStorageStep). The screen keeps no state of its own. The error text and
 * the configure, exit and diagnostics actions all come from the caller, so retrying and rechecking
 * after the user returns are up to the caller.
 */
package com.privomex.pro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privomex.pro.ui.diagnostics.DiagnosticEntry

/**
 * Both layout branches take the same callbacks and the same focus requester, so switching between
 * them on resize or rotation changes only the arrangement. When error is non-null it is shown
 * under the card and the caller is expected to clear it.
 */
@Composable
fun SetupWizard(
    error: String?,
    onConfigure: () -> Unit,
    exitLabel: String,
    onExit: () -> Unit,
    onDiagnostics: () -> Unit,
) {
    // The gold accent is repeated as a literal in SetupIntro and SetupStorageStep, so changing it
    // here alone leaves those texts on the old colour.
    val gold = Color(0xFFE4C06B)
    val ink = Color(0xFF04070D)
    // The requester is remembered so it stays the same object across recompositions. Only one
    // layout branch is composed at a time, so it is attached to exactly one configure button.
    val firstFocus = remember { FocusRequester() }
    // Sends the system back gesture to the same onExit as the outlined button, so back cannot skip
    // the caller's exit handling while this screen is composed.
    BackHandler(onBack = onExit)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = gold,
            background = ink,
            surface = Color(0xFF0A1020),
        ),
    ) {
        // BoxWithConstraints supplies maxWidth and maxHeight for the layout choice. For example,
        // 800×400 dp counts as compact because the height is under 420, while 800×480 dp gets the
        // row layout.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(ink, Color(0xFF101B2E)))),
        ) {
            // Stack vertically on small screens, side by side otherwise
            val compact = maxWidth < 720.dp || maxHeight < 420.dp
            if (compact) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp, vertical = 18.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    SetupIntro(modifier = Modifier.fillMaxWidth())
                    SetupStorageStep(
                        modifier = Modifier.fillMaxWidth(),
                        error = error,
                        requester = firstFocus,
                        onConfigure = onConfigure,
                        exitLabel = exitLabel,
                        onExit = onExit,
                    )
                }
            } else {
                // No scroll here, so the row layout relies on the non-compact size to fit the
                // content.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 38.dp, vertical = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(34.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weights sum to 2.0, so the intro gets 41% and the action card 59% of the
                    // width left after the 34 dp gap.
                    SetupIntro(modifier = Modifier.weight(0.82f))
                    SetupStorageStep(
                        modifier = Modifier.weight(1.18f),
                        error = error,
                        requester = firstFocus,
                        onConfigure = onConfigure,
                        exitLabel = exitLabel,
                        onExit = onExit,
                    )
                }
            }
            // Composed after the layout inside the box, so it is drawn above it in the top-end
            // corner in both branches.
            DiagnosticEntry(onDiagnostics, Modifier.align(Alignment.TopEnd).padding(10.dp))
        }
    }
    // Runs outside the MaterialTheme block but after the button carrying firstFocus has been
    // composed in either branch.
    RequestInitialFocus(firstFocus, Unit)
}

/**
 * Static heading and explanatory copy with hard-coded colours, independent of the theme set above.
 */
@Composable
private fun SetupIntro(modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            "LUX ISO  ·  CONFIGURAÇÃO INICIAL",
            color = Color(0xFFE4C06B),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Text(
            "Vamos preparar\nseu aparelho",
            color = Color.White,
            fontSize = 28.sp,
            lineHeight = 32.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Antes de começar, libere o armazenamento para o LUX ISO preparar e abrir seus aplicativos.",
            color = Color(0xFFB9C6DA),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Text(
            "A tela inicial será liberada após a autorização.",
            color = Color(0xFF8A9BB4),
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * A bordered card describing the required storage step, then an optional error line, the primary
 * configure button (the focus target) and the exit button.
 */
@Composable
private fun SetupStorageStep(
    modifier: Modifier,
    error: String?,
    requester: FocusRequester,
    onConfigure: () -> Unit,
    exitLabel: String,
    onExit: () -> Unit,
) {
    val gold = Color(0xFFE4C06B)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The Surface takes its container colour from the wizard's dark scheme, so it renders
        // against the gradient background.
        Surface(shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, Color(0xFF31415B))) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("01  ARMAZENAMENTO · OBRIGATÓRIO", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Acesso aos arquivos", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Permite gerenciar os arquivos dos aplicativos e suas instâncias.",
                    color = Color(0xFFB9C6DA),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Text(
                    "Na próxima tela, autorize o LUX ISO e volte. A configuração será conferida automaticamente.",
                    color = Color(0xFFEAEFF6),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        // When error is null nothing is composed here, and the Column adds no extra spacing for
        // it.
        if (error != null) {
            Text(error, color = Color(0xFFFFA9A9), fontSize = 13.sp)
        }
        // Only this button gets the focus requester, so initial focus lands on the configure
        // action.
        Button(
            onClick = onConfigure,
            modifier = Modifier.fillMaxWidth().height(48.dp).focusRequester(requester),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gold,
                contentColor = Color(0xFF04070D),
            ),
            content = SetupWizardLabels.configureStorage,
        )
        // The exit label is passed in, so the caller decides the wording that matches what onExit
        // does.
        OutlinedButton(
            onClick = onExit,
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape = RoundedCornerShape(10.dp),
        ) { Text(exitLabel, color = Color(0xFFB9C6DA)) }
    }
}
