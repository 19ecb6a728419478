/*
 * Finds a container's APK, loads its banner and icon through the package manager, and keeps the
 * result in a process-wide map keyed by the APK's identity.
 */
package com.privomex.pro.ui.launcher

import android.content.Context
import com.privomex.pro.domain.virtual.VirtualContainer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import top.drararen.blackbox.core.env.BEnvironment

object LauncherArtworkRepository {
    private val cache = ConcurrentHashMap<String, LauncherArtwork>()

    /**
     * A non-null apkPath is tried first, then the environment's base APK, and a path is used only
     * if it is an existing regular file; with neither, the default activity icon is returned.
     */
    fun load(context: Context, container: VirtualContainer): LauncherArtwork {
        val apkFile = listOfNotNull(
            container.apkPath?.let(::File),
            BEnvironment.getBaseApkDir(container.packageName)
        ).firstOrNull { it.isFile }
        // Path, size and modification time make a changed APK produce a new cache entry.
        val key = "${container.packageName}:${apkFile?.absolutePath}:${apkFile?.length()}:${apkFile?.lastModified()}"
        return cache[key] ?: run {
            val packageManager = context.packageManager
            val artwork = if (apkFile == null) {
                LauncherArtwork(key, null, packageManager.defaultActivityIcon)
            } else {
                runCatching {
                    val info = requireNotNull(
                        packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.applicationInfo
                    )
                    // Loading resources from archive info relies on these paths, so both point at
                    // the APK.
                    info.sourceDir = apkFile.absolutePath
                    info.publicSourceDir = apkFile.absolutePath
                    LauncherArtwork(
                        key = key,
                        banner = runCatching { info.loadBanner(packageManager) }.getOrNull(),
                        icon = info.loadIcon(packageManager)
                    )
                }.getOrElse {
                    LauncherArtwork(key, null, packageManager.defaultActivityIcon)
                }
            }
            // Two threads may build artwork for one key at once; putIfAbsent keeps the first
            // stored value, and both callers return it.
            cache.putIfAbsent(key, artwork) ?: artwork
        }
    }
}
