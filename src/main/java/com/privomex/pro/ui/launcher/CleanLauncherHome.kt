/*
 * Shows the launcher home screen by hosting a CleanHomeView inside Compose and feeding it the
 * installed containers. Artwork for each installed container loads off the main thread and is
 * merged into LauncherEntry rows keyed "userId:packageName". The view reports user actions by that
 * id string, and the lookup map turns the id back into a container before the matching callback
 * runs. Each recomposition reapplies the listener, update state, system info and, once ready, the
 * rendered list.
 */
package com.privomex.pro.ui.launcher

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.privomex.launcher.ui.CleanHomeView
import com.privomex.launcher.ui.LauncherEntry
import com.privomex.pro.BuildConfig
import com.privomex.pro.domain.virtual.VirtualContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CleanLauncherHome(
    ready: Boolean,
    authorized: Boolean,
    licenseLabel: String,
    busy: Boolean,
    containers: List<VirtualContainer>,
    message: String?,
    onOpenApps: () -> Unit,
    onOpenActivate: () -> Unit,
    onDiagnostics: () -> Unit,
    onCheckUpdates: () -> Unit,
    onExit: () -> Unit,
    updateState: Int,
    onLaunch: (VirtualContainer) -> Unit,
    onStop: (VirtualContainer) -> Unit,
    onResolve: (VirtualContainer) -> Unit,
    onClean: (VirtualContainer) -> Unit,
    onUninstall: (VirtualContainer) -> Unit
) {
    val context = LocalContext.current.applicationContext
    // Only installed containers reach the view; artwork, lookup and entries are all built from
    // this filtered list.
    val installed = containers.filter { it.installed }
    // Artwork is reloaded whenever an installed container's user, package or APK path changes
    val artwork by produceState<Map<String, LauncherArtwork>>(emptyMap(), installed.map { "${it.userId}:${it.packageName}:${it.apkPath}" }) {
        // Until this IO load finishes, artwork stays the empty map, so every entry starts with the
        // "loading" key and no images.
        value = withContext(Dispatchers.IO) {
            installed.associate { it.packageName to LauncherArtworkRepository.load(context, it) }
        }
    }
    // Keys use the same "userId:packageName" format as the entry ids below, so an id the view
    // sends back resolves to its container.
    val lookup = installed.associateBy { "${it.userId}:${it.packageName}" }
    val entries = installed.map { item ->
        val art = artwork[item.packageName]
        LauncherEntry(
            "${item.userId}:${item.packageName}",
            item.displayName,
            if (item.running) "Em execução" else "Pronto para abrir",
            art?.key ?: "loading",
            art?.banner,
            art?.icon
        )
    }
    // The update block runs after factory and again on each recomposition, so new inputs replace
    // the previous listener and data.
    AndroidView(
        factory = { CleanHomeView(it) },
        modifier = Modifier.fillMaxSize(),
        update = { home ->
            home.setListener(object : CleanHomeView.Listener {
                // An id not present in lookup is ignored and no callback fires.
                override fun onOpenApp(id: String) { lookup[id]?.let(onLaunch) }
                override fun onStopApp(id: String) { lookup[id]?.let(onStop) }
                override fun onResolveApp(id: String) { lookup[id]?.let(onResolve) }
                override fun onCleanApp(id: String) { lookup[id]?.let(onClean) }
                override fun onUninstallApp(id: String) { lookup[id]?.let(onUninstall) }
                override fun onOpenStore() = onOpenApps()
                override fun onOpenActivation() = onOpenActivate()
                override fun onOpenDiagnostics() = onDiagnostics()
                override fun onCheckUpdates() = onCheckUpdates.invoke()
                override fun onExit() = onExit.invoke()
            })
            home.setUpdateState(updateState)
            home.setSystemInfo(BuildConfig.VERSION_NAME, licenseLabel)
            if (ready) home.render(authorized, busy, entries, message)
        }
    )
}
