/*
 * Builds the app store screen by wrapping a classic view. It turns the container list into sorted
 * store entries, using release info, icons and descriptions from the registry, and maps the view's
 * string ids back to containers for the callbacks. The entries, the lookup and the installing
 * marker all use the same "userId:packageName" id, so they must change together. Release data is
 * cached per catalog generation and icons per context; everything else is rebuilt on each
 * composition.
 */
package com.privomex.pro.ui.launcher

import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import com.privomex.launcher.ui.CleanStoreView
import com.privomex.launcher.ui.R
import com.privomex.launcher.ui.StoreEntry
import com.privomex.pro.domain.unitv.LabAppRegistry
import com.privomex.pro.domain.virtual.VirtualContainer

/**
 * App store screen: lists the containers that are installed or visible in
 * the store and forwards the view's actions to the matching callbacks.
 */
@Composable
fun CleanStore(
    catalogGeneration: Long,
    containers: List<VirtualContainer>,
    busy: Boolean,
    installingPackage: String?,
    downloadProgress: Int?,
    message: String?,
    /** packageName → early-access requirement, passed on for early-access entries. */
    storeAccess: Map<String, String> = emptyMap(),
    onBack: () -> Unit,
    onLaunch: (VirtualContainer) -> Unit,
    onInstall: (VirtualContainer) -> Unit,
    onRequestAccess: (VirtualContainer) -> Unit,
    onStop: (VirtualContainer) -> Unit,
    onClean: (VirtualContainer) -> Unit,
    onUninstall: (VirtualContainer) -> Unit,
    onResolve: (VirtualContainer) -> Unit,
    onDiagnostics: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on catalogGeneration, so bumping it re-reads release data. Without that key, new
    // versions and sizes would only show after the context changed.
    val releases = remember(context, catalogGeneration) {
        LabAppRegistry.entries(context).associate { it.packageName to LabAppRegistry.release(context, it.packageName) }
    }
    // Drawables load once per context. Packages missing from this map fall back to the platform
    // default activity icon when entries are built.
    val icons = remember(context) {
        mapOf(
            "com.world.youcinetv" to ResourcesCompat.getDrawable(context.resources, R.drawable.store_youcine, context.theme),
            "com.global.unitviptv" to ResourcesCompat.getDrawable(context.resources, R.drawable.store_unitv, context.theme),
            "com.studiosapolo.yellowbox" to ResourcesCompat.getDrawable(context.resources, R.drawable.store_yellowgo, context.theme),
            "com.privomex.leitura" to ResourcesCompat.getDrawable(context.resources, R.drawable.store_leitura, context.theme),
        )
    }
    // View callbacks hand back the same id the entries carried —
    // rebuild the id → container lookup per composition.
    val byId = containers.associateBy { "${it.userId}:${it.packageName}" }

    // sortedBy is stable. For example, input [leitura, unitv, youcine] ranks as 2, 1, 0 and comes
    // out as youcine, unitv, leitura; packages that share rank 2 keep their input order.
    val entries = containers
        // Installed apps stay listed; the others only when visible in the store.
        .filter { it.installed || LabAppRegistry.registration(context, it.packageName).visibleInStore }
        .sortedBy { rank(it.packageName) } // YouCine, UnitV, then the rest
        .map { container ->
            val release = releases[container.packageName]
            // The same registration lookup also feeds the visibility filter above, so category,
            // appId and visibility come from one source.
            val lab = LabAppRegistry.registration(context, container.packageName)
            StoreEntry(
                id = "${container.userId}:${container.packageName}",
                name = container.displayName,
                category = if (container.packageName == "com.privomex.leitura") "utilities" else lab.category,
                description = lab.description.ifBlank {
                    // Used only when the registry description is blank; any unlisted package gets
                    // the generic line.
                    when (container.packageName) {
                        "com.world.youcinetv" -> "Filmes e séries para curtir na sua tela."
                        "com.global.unitviptv" -> "Canais ao vivo e entretenimento em um só lugar."
                        "com.privomex.leitura" -> "Informações do aparelho organizadas em um só lugar."
                        else -> "Seu aplicativo no LUX ISO."
                    }
                },
                version = release?.version.orEmpty(),
                size = release?.let { Formatter.formatShortFileSize(context, it.fileSize) }.orEmpty(),
                installed = container.installed,
                icon = icons[container.packageName]
                    ?: context.packageManager.defaultActivityIcon,
                appId = lab.appId,
                visibility = lab.visibility,
                // Only early-access entries carry their access requirement.
                requirement = (if (lab.visibility == "early_access")
                    storeAccess[container.packageName] else null),
            )
        }

    // A null or unknown installingPackage gives null, so render gets no installing id. If several
    // users hold the same package, find picks the first container in list order.
    val installing = containers.find { it.packageName == installingPackage }
    // The update block runs on every recomposition. The listener is replaced each time, so it
    // always captures the current byId and callbacks.
    AndroidView(
        factory = { ctx -> CleanStoreView(ctx) },
        modifier = Modifier.fillMaxSize(),
    ) { store ->
        store.setListener(object : CleanStoreView.Listener {
            override fun onBack() = onBack.invoke()
            // Ids missing from byId, such as a container dropped since the last render, are
            // ignored without calling anything.
            override fun onOpen(id: String) { byId[id]?.let(onLaunch) }
            override fun onInstall(id: String) { byId[id]?.let(onInstall) }
            override fun onRequestAccess(id: String) { byId[id]?.let(onRequestAccess) }
            override fun onStop(id: String) { byId[id]?.let(onStop) }
            override fun onClean(id: String) { byId[id]?.let(onClean) }
            override fun onUninstall(id: String) { byId[id]?.let(onUninstall) }
            override fun onResolve(id: String) { byId[id]?.let(onResolve) }
            override fun onOpenDiagnostics() = onDiagnostics()
        })
        store.render(
            entries,
            busy,
            installing?.let { "${it.userId}:${it.packageName}" },
            downloadProgress,
            message,
        )
    }
}

/**
 * Lower numbers sort first. Every package other than the two named gets 2.
 */
private fun rank(packageName: String): Int = when (packageName) {
    "com.world.youcinetv" -> 0
    "com.global.unitviptv" -> 1
    else -> 2
}
