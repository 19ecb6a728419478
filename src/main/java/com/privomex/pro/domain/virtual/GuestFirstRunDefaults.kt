/*
 * Seeds a guest app's shared_prefs/config.xml with a single guide_version string when the package
 * has a known default and neither the file nor a .bak or .new companion exists. defaultsFor maps
 * the package to its defaults, and shouldPrepare turns them and the file checks into a yes or no.
 * prepare runs those checks and writes the XML through AtomicFile. Any failure is logged and
 * leaves the guest's own first-run flow untouched.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import top.drararen.blackbox.core.env.BEnvironment

/**
 * Writes the first-run preference marker for guest applications that have
 * known defaults, unless a configuration already exists.
 */
object GuestFirstRunDefaults {
    private const val TAG = "LUX-FirstRun"
    private const val VERSION_KEY = "guide_version"
    private const val XUNITY = "com.global.unitviptv"
    private const val YOUCINE = "com.world.youcinetv"

    /**
     * Only these two packages have defaults; any other name gets an empty map, so prepare returns
     * at its first line and shouldPrepare is false.
     */
    internal fun defaultsFor(packageName: String): Map<String, String> =
        when (packageName) {
            XUNITY -> mapOf(VERSION_KEY to "1.0.1")
            YOUCINE -> mapOf(VERSION_KEY to "1.0.0")
            else -> emptyMap()
        }

    internal fun shouldPrepare(
        packageName: String,
        hasConfig: Boolean,
        hasPendingConfig: Boolean,
    ): Boolean =
        defaultsFor(packageName).isNotEmpty() && !hasConfig && !hasPendingConfig

    fun prepare(
        context: Context,
        packageName: String,
        userId: Int,
    ) {
        val version = defaultsFor(packageName)[VERSION_KEY] ?: return
        VirtualContainerStore(context).guestDir(packageName, userId)
        val preference = File(
            BEnvironment.getDataDir(packageName, userId),
            "shared_prefs/config.xml",
        )
        if (
            !shouldPrepare(
                packageName = packageName,
                hasConfig = preference.exists(),
                hasPendingConfig = File("${preference.path}.bak").exists() ||
                    File("${preference.path}.new").exists(),
            )
        ) {
            return
        }
        try {
            val parent = preference.parentFile
            // The prefs folder must exist before AtomicFile can write; a failed check throws
            // IllegalStateException, which the outer catch logs.
            check(parent != null && (parent.isDirectory || parent.mkdirs()))
            val atomic = AtomicFile(preference)
            val output = atomic.startWrite()
            try {
                output.write(
                    """
                    <?xml version="1.0" encoding="utf-8"?>
                    <map><string name="$VERSION_KEY">$version</string></map>
                    """.trimIndent()
                        .plus('\n')
                        .toByteArray(),
                )
                atomic.finishWrite(output)
            } catch (error: Throwable) {
                // failWrite discards the partial file before the error is rethrown to the outer
                // handler.
                atomic.failWrite(output)
                throw error
            }
            Log.i(TAG, "Prepared the introduction marker for $packageName")
        } catch (error: Throwable) {
            Log.w(TAG, "Keeping the original first-run flow", error)
        }
    }
}
