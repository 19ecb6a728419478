/*
 * Keeps small JSON files in a guest directory. The first kind is a descriptor for each guest
 * runtime instance, found by instance id, launch id or pid. The second is a single cached SHA-256
 * of an APK, keyed by its canonical path, size and modification time. Both are written through
 * writeAtomically, and failures come back as null rather than thrown.
 */
package com.privomex.pro.domain.virtual

import android.content.Context

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

/** Stores per-instance guest runtime descriptors and cached APK hashes. */
internal object GuestContextStore {
    private const val PREFIX = "guest-context-"
    private const val APK_CACHE = "guest-apk-sha256.json"

    /**
     * With no instance id the name is built from pid and launch id: pid 4321 with no launch id
     * gives guest-context-pid-4321-none.json. An existing file is never overwritten, so the first
     * descriptor for a key is kept; the file is returned either way, or null on any exception.
     */
    fun write(directory: File, context: GuestRuntimeContext): File? = runCatching {
        val instanceId = context.instanceId
            ?: "pid-${context.pid}-${context.launchId ?: "none"}"
        File(directory, "$PREFIX$instanceId.json").also { file ->
            if (!file.isFile) {
                writeAtomically(file, context.toJson().put("at", System.currentTimeMillis()).toString())
            }
        }
    }.getOrNull()

    /**
     * Only the 24 most recently modified descriptors are considered.
     * A launch id without any matching descriptor falls back to the pid lookup.
     */
    fun find(
        directory: File,
        instanceId: String? = null,
        launchId: String? = null,
        pid: Int = 0,
    ): GuestRuntimeContext? = directory.listFiles()
        .orEmpty()
        .filter { it.name.startsWith(PREFIX) && it.name.endsWith(".json") }
        .sortedByDescending(File::lastModified)
        .take(24)
        .mapNotNull { file ->
            runCatching { JSONObject(file.readText(Charsets.UTF_8)) }
                .getOrNull()
                ?.let(GuestRuntimeContext::fromJson)
        }
        .let { descriptors ->
            when {
                // Descriptors are newest first; unreadable files and those fromJson rejects are
                // dropped. An instance id takes precedence and ignores launchId and pid entirely.
                instanceId != null -> descriptors.firstOrNull { it.instanceId == instanceId }
                // Example: launchId "L", pid 7, descriptors [A(L, pid 9), B(M, pid 7)] gives A,
                // since a launch match outranks a pid-only match.
                launchId != null -> descriptors.filter { it.launchId == launchId }
                    .let { matching ->
                        matching.firstOrNull { pid > 0 && it.pid == pid }
                            ?: matching.firstOrNull()
                            ?: descriptors.firstOrNull { pid > 0 && it.pid == pid }
                    }
                // With no ids and a pid of zero or less, the lookup returns null.
                pid > 0 -> descriptors.firstOrNull { it.pid == pid }
                else -> null
            }
        }

    /**
     * Returns null also when the matched descriptor has no instance id.
     */
    fun findInstanceId(directory: File, launchId: String?, pid: Int): String? =
        find(directory = directory, launchId = launchId, pid = pid)?.instanceId

    /**
     * Deletes every descriptor regardless of age and ignores delete results; the APK cache file
     * does not match the prefix and stays.
     */
    fun prune(directory: File) {
        directory.listFiles().orEmpty()
            .filter { it.name.startsWith(PREFIX) && it.name.endsWith(".json") }
            .forEach(File::delete)
    }

    /** SHA-256 of [apk], cached in the guest directory of [packageName] for [userId]. */
    fun apkSha256(
        context: Context,
        packageName: String,
        userId: Int,
        apk: File,
    ): String? = apkSha256(
        directory = VirtualContainerStore(context).guestDir(packageName, userId),
        apk = apk,
    )

    /**
     * A valid cache entry skips hashing. require fails for a missing APK, and that failure, like
     * any other, yields null.
     */
    fun apkSha256(directory: File, apk: File): String? =
        cachedApkSha256(directory, apk)
            ?: runCatching {
                require(apk.isFile)
                val digest = MessageDigest.getInstance("SHA-256")
                apk.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // read returns -1 at end of stream; the 64 KiB buffer keeps the APK out of
                        // memory as a whole.
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits, giving 64 characters. The cache
                // holds one entry, so hashing another APK replaces it.
                digest.digest().joinToString("") { "%02x".format(it) }.also { sha256 ->
                    writeAtomically(
                        File(directory, APK_CACHE),
                        JSONObject()
                            .put("path", runCatching { apk.canonicalPath }.getOrDefault(apk.path))
                            .put("size", apk.length())
                            .put("modified", apk.lastModified())
                            .put("sha256", sha256)
                            .toString(),
                    )
                }
            }.getOrNull()

    /**
     * A missing or unparsable cache yields null, and the caller recomputes.
     */
    private fun cachedApkSha256(directory: File, apk: File): String? = runCatching {
        val cache = JSONObject(File(directory, APK_CACHE).readText(Charsets.UTF_8))
        val sha256 = GuestDiagnostics.safeHash(cache.optString("sha256"))
        val samePath = cache.optString("path") ==
            runCatching { apk.canonicalPath }.getOrDefault(apk.path)
        // The -1 defaults make a cache without size or modified never match, because length() and
        // lastModified() do not return negative values.
        val sameFile = cache.optLong("size", -1L) == apk.length() &&
            cache.optLong("modified", -1L) == apk.lastModified()
        sha256.takeIf { samePath && sameFile }
    }.getOrNull()

    /**
     * Writes a sibling ".new" file, then renames it over the target. If renameTo returns false, it
     * copies over the target instead and deletes the temporary file.
     */
    private fun writeAtomically(file: File, text: String) {
        // The mkdirs result is ignored; if the directory is still missing, writeText throws to the
        // caller.
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.new")
        temporary.writeText(text, Charsets.UTF_8)
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
    }
}
