/*
 * Shows a dialog while a container app opens, loading its artwork on IO and pushing the hint,
 * progress and diagnostics callback into the dialog after every recomposition.
 */
package com.privomex.pro.ui.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.privomex.launcher.ui.OpeningAppDialog
import com.privomex.pro.domain.virtual.VirtualContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OpeningAppOverlay(
    container: VirtualContainer,
    hint: String?,
    progress: Int?,
    onDiagnostics: () -> Unit
) {
    val context = LocalContext.current
    // Starts as null and reloads when the package or APK path changes.
    val artwork by produceState<LauncherArtwork?>(null, container.packageName, container.apkPath) {
        value = withContext(Dispatchers.IO) {
            LauncherArtworkRepository.load(context.applicationContext, container)
        }
    }
    // A new dialog is built only when the context, user or package changes, so a changed
    // displayName alone keeps the old title.
    val dialog = remember(context, container.userId, container.packageName) {
        OpeningAppDialog(context, container.displayName)
    }
    DisposableEffect(dialog) {
        dialog.show()
        onDispose(dialog::dismiss)
    }
    SideEffect {
        dialog.setArtwork(artwork?.banner, artwork?.icon)
        dialog.setStatus(hint, progress)
        dialog.setOnDiagnostics(onDiagnostics)
    }
}
