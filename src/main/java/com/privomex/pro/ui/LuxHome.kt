/*
 * Renders the launcher's root: a dark Material theme around one of three screens chosen by
 * `screen`, with a startup splash and modal overlays on top. `LuxRoot` only routes data. It maps
 * its many parameters onto `CleanLauncherHome`, `CleanStore` or `ActivateScreen` and forwards
 * their callbacks unchanged, except that `onUnitv` is fixed to an action string. The caller owns
 * all state and passes it in on each recomposition. `RequestInitialFocus` is a separate helper
 * that screens call to move focus once their content has been laid out.
 */
package com.privomex.pro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privomex.pro.R
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.domain.virtual.VirtualContainer
import com.privomex.pro.ui.launcher.CleanLauncherHome
import com.privomex.pro.ui.launcher.CleanStore
import com.privomex.pro.ui.launcher.OpeningAppOverlay

/**
 * Palette for the dark color scheme below: Brass is the accent, Mist the text color, and Ink, Card
 * and Line fill the background, surfaces and outlines.
 */
private val Ink = Color(0xFF000000)
private val Card = Color(0xFF141414)
private val Line = Color(0xFF2A2A2A)
private val Brass = Color(0xFFD6B25E)
private val Mist = Color(0xFFE8E0D0)

/**
 * Stateless entry point: every visible change comes from new arguments, and every user action is
 * reported through a callback, so the caller must recompose with updated values.
 */
@Composable
fun LuxRoot(
    homeReady: Boolean,
    splashVisible: Boolean,
    opening: VirtualContainer?,
    authorized: Boolean,
    openingHint: String? = null,
    openingProgress: Int? = null,
    guestUpdate: GuestUpdatePrompt? = null,
    onGuestUpdate: () -> Unit = {},
    onGuestSkip: () -> Unit = {},
    licenseLabel: String,
    containers: List<VirtualContainer>,
    storeAccess: Map<String, String> = emptyMap(),
    message: String?,
    busy: Boolean,
    installingPackage: String?,
    downloadProgress: Int?,
    onOpenApps: () -> Unit,
    onOpenActivate: () -> Unit,
    onDiagnostics: () -> Unit,
    onExit: () -> Unit,
    onBack: () -> Unit,
    onActivate: (String) -> Unit,
    onLaunch: (VirtualContainer) -> Unit,
    onStop: (VirtualContainer) -> Unit,
    onRequestAccess: (VirtualContainer) -> Unit = {},
    onClean: (VirtualContainer) -> Unit,
    onUninstall: (VirtualContainer) -> Unit,
    onUnitv: (VirtualContainer, String) -> Unit,
    screen: LuxScreen,
    storeCatalogGeneration: Long = 0L,
    update: UpdateManager.UpdateInfo? = null,
    updateDownloading: Boolean = false,
    updateProgress: Int? = null,
    updateError: String? = null,
    updatePermissionMissing: Boolean = false,
    onUpdate: () -> Unit = {},
    onDismissUpdate: () -> Unit = {},
    onOpenUpdateSettings: () -> Unit = {},
    updateVisible: Boolean = false,
    updateChecking: Boolean = false,
    updateCheckResult: UpdateManager.CheckResult? = null,
    onCheckUpdate: () -> Unit = {},
    onRecheckUpdate: () -> Unit = {},
) {
    // System back pops the inner screen; on Home it is swallowed, so only
    // the Exit action closes the launcher.
    BackHandler(enabled = screen != LuxScreen.Home, onBack = onBack)
    // The empty handler still consumes the back event, so it never reaches the activity's default
    // handling.
    BackHandler(enabled = screen == LuxScreen.Home) {}
    // The scheme is built inline on every composition from the file-level colors, so the app theme
    // never supplies these values.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brass,
            onPrimary = Ink,
            background = Ink,
            onBackground = Mist,
            surface = Card,
            onSurface = Mist,
            outline = Line,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = Ink) {
            Box(Modifier.fillMaxSize()) {
                // Any LuxScreen value other than Home, Apps and Activate leaves the area blank,
                // but the splash and overlays below are still drawn.
                when (screen) {
                    LuxScreen.Home -> {
                        // Update indicator: 1 checking, 3 available, 2 current,
                        // 4 failed, 0 unknown.
                        val updateState = when {
                            // Order matters, because the first match wins. A running check shows 1
                            // even when an earlier result offered an update. An available update
                            // (3) outranks a stored Current or Failed result.
                            updateChecking -> 1
                            update != null -> 3
                            updateCheckResult == UpdateManager.CheckResult.Current -> 2
                            updateCheckResult == UpdateManager.CheckResult.Failed -> 4
                            else -> 0
                        }
                        // Arguments are positional, so their order must match the
                        // CleanLauncherHome signature. The rotate action is bound here by wrapping
                        // `onUnitv`.
                        CleanLauncherHome(
                            homeReady,
                            authorized,
                            licenseLabel,
                            busy,
                            containers,
                            message,
                            onOpenApps,
                            onOpenActivate,
                            onDiagnostics,
                            onCheckUpdate,
                            onExit,
                            updateState,
                            onLaunch,
                            onStop,
                            { onUnitv(it, "rotate") },
                            onClean,
                            onUninstall,
                        )
                    }
                    LuxScreen.Apps -> {
                        // Also positional: install and rotate both go through `onUnitv` with
                        // different action strings, and `storeCatalogGeneration` is passed through
                        // to the store unchanged.
                        CleanStore(
                            storeCatalogGeneration,
                            containers,
                            busy,
                            installingPackage,
                            downloadProgress,
                            message,
                            storeAccess,
                            onBack,
                            onLaunch,
                            { onUnitv(it, "install") },
                            onRequestAccess,
                            onStop,
                            onClean,
                            onUninstall,
                            { onUnitv(it, "rotate") },
                            onDiagnostics,
                        )
                    }
                    LuxScreen.Activate -> {
                        ActivateScreen(
                            licenseLabel,
                            message,
                            busy,
                            onBack,
                            onActivate,
                            onDiagnostics,
                        )
                    }
                    else -> {}
                }
                // Declared after the screen inside the same Box, so while visible it covers the
                // current screen, and it fades in and out over it.
                AnimatedVisibility(
                    visible = splashVisible,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    StartupSplash()
                }
            }
        }
        // At most one of these two overlays is emitted, and a pending guest update prompt hides
        // the opening-app overlay until it is cleared.
        if (guestUpdate != null) {
            GuestUpdateOverlay(guestUpdate, onGuestUpdate, onGuestSkip, onDiagnostics)
        } else if (opening != null) {
            OpeningAppOverlay(opening, openingHint, openingProgress, onDiagnostics)
        }
        // The visibility flag alone decides whether this overlay appears, so it can show while
        // `update` is still null, for example during a check or after a failed one.
        if (updateVisible) {
            UpdateOverlay(
                update,
                updateChecking,
                updateCheckResult == UpdateManager.CheckResult.Failed,
                updateDownloading,
                updateProgress,
                updateError,
                updatePermissionMissing,
                onUpdate,
                onDismissUpdate,
                onOpenUpdateSettings,
                onDiagnostics,
                onRecheckUpdate,
            )
        }
    }
}

/** Width-to-height ratio of the wordmark. */
internal const val WORDMARK_ASPECT = 3f

/**
 * Full-screen centred wordmark and tagline, shown while `LuxRoot` sets `splashVisible`.
 */
@Composable
internal fun StartupSplash() {
    // The backdrop color comes from resources rather than the Ink constant, so it can match a
    // color defined outside Compose.
    val backdrop = colorResource(R.color.lux_dark_background)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(backdrop),
        contentAlignment = Alignment.Center,
    ) {
        // Wordmark size is bounded by both screen dimensions.
        val side = minOf(maxWidth * 0.42f, maxHeight * (WORDMARK_ASPECT * 0.22f))
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image gets an explicit width and its height follows from aspectRatio, so
            // ContentScale.Fit only letterboxes if the drawable's own proportions differ from 3:1.
            Image(
                painter = painterResource(R.drawable.lux_wordmark),
                contentDescription = "LUX",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .width(side)
                    .aspectRatio(WORDMARK_ASPECT),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "UNIVERSAL ANDROID RUNTIME",
                color = colorResource(R.color.lux_tagline_text),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.2.sp,
            )
        }
    }
}

/**
 * Requests focus on [requester] after the next frame, and again whenever
 * [resetKey] changes.
 */
@Composable
fun RequestInitialFocus(requester: FocusRequester, resetKey: Any?) {
    // Keyed on `resetKey`, so a change cancels any pending attempt and starts a new one. Identical
    // keys across recompositions do not repeat the request.
    LaunchedEffect(resetKey) {
        // Suspends until the next frame, so the node holding `requester` has been composed and
        // attached before focus is requested.
        withFrameNanos { }
        // Any exception from requestFocus, such as when the requester is not attached to a
        // focusable node, is discarded and focus stays where it was.
        runCatching { requester.requestFocus() }
    }
}
