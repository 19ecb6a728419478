/*
 * Keeps a JSON file of recent requests to stop a guest process, each tied to a package, a user and
 * an instance id or pid. record and recordForPids add entries, matches looks them up, and
 * markFailed and prune remove them. Every change rereads, edits and rewrites the whole file under
 * one shared lock, while matches reads without it. An entry counts only for sixty seconds, and at
 * most 32 are kept.
 */
package com.privomex.pro.domain.virtual

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registre durable des intentions explicites d'arrêt d'un bac invité.
 */
object GuestStopIntentStore {
    private const val VERSION = 1
    private const val FILE = "guest-stop-intents.json"
    /**
     * An entry written at 1000 is live at 61000 and stale at 61001, and a time later than now also
     * counts as stale.
     */
    private const val MAX_AGE_MS = 60_000L
    private const val MAX_ENTRIES = 32
    private val lock = Any()

    data class Intent(
        val packageName: String,
        val userId: Int,
        val instanceId: String?,
        val pid: Int,
        val reason: String,
        val atWallMs: Long,
    )

    fun record(
        directory: File,
        packageName: String,
        userId: Int,
        instanceId: String?,
        pid: Int,
        reason: String,
        nowWallMs: Long = System.currentTimeMillis(),
    ) {
        // Such an entry could never match, and read would drop it.
        if (pid <= 0 && instanceId == null) return
        synchronized(lock) {
            val fresh = read(directory)
                .filter { nowWallMs - it.atWallMs in 0..MAX_AGE_MS }
                .toMutableList()
            // Replaces an earlier intent for the same target, so each target has at most one
            // entry, carrying the newest time and reason.
            fresh.removeAll {
                it.packageName == packageName &&
                        it.userId == userId &&
                        sameTarget(it.instanceId, it.pid, instanceId, pid)
            }
            fresh += Intent(
                packageName,
                userId,
                instanceId,
                pid,
                reason.take(24),
                nowWallMs,
            )
            // The new intent is last, so trimming keeps the 32 most recent.
            write(directory, fresh.takeLast(MAX_ENTRIES))
        }
    }

    fun recordForPids(
        directory: File,
        packageName: String,
        userId: Int,
        pids: Collection<Int>,
        reason: String,
        nowWallMs: Long = System.currentTimeMillis(),
    ) {
        // Skips non-positive and repeated pids; each remaining pid is a separate record call that
        // takes the lock and rewrites the file.
        pids.filter { it > 0 }.distinct().forEach { pid ->
            record(
                directory = directory,
                packageName = packageName,
                userId = userId,
                instanceId = null,
                pid = pid,
                reason = reason,
                nowWallMs = nowWallMs,
            )
        }
    }

    fun matches(
        directory: File,
        packageName: String,
        userId: Int,
        instanceId: String?,
        pid: Int,
        nowWallMs: Long = System.currentTimeMillis(),
    ): Boolean = read(directory).any { intent ->
        intent.packageName == packageName &&
                intent.userId == userId &&
                nowWallMs - intent.atWallMs in 0..MAX_AGE_MS &&
                sameTarget(intent.instanceId, intent.pid, instanceId, pid)
    }

    /**
     * Matches by equal instance id when the query has one; otherwise it matches by pid, but only
     * if one side lacks an instance. Entry ("a", 5) matches (null, 5) but not ("b", 5).
     */
    private fun sameTarget(
        intentInstance: String?,
        intentPid: Int,
        instanceId: String?,
        pid: Int,
    ): Boolean = (instanceId != null && intentInstance == instanceId) ||
            ((instanceId == null || intentInstance == null) && pid > 0 && intentPid == pid)

    fun markFailed(
        directory: File,
        packageName: String,
        userId: Int,
        pids: Collection<Int>,
    ) {
        synchronized(lock) {
            val pidSet = pids.toSet()
            if (pidSet.isEmpty()) return
            // Removes entries by pid alone, whatever their instance id or age.
            val remaining = read(directory).filterNot {
                it.packageName == packageName &&
                        it.userId == userId &&
                        it.pid in pidSet
            }
            write(directory, remaining)
        }
    }

    fun prune(directory: File, nowWallMs: Long = System.currentTimeMillis()) =
        synchronized(lock) {
            val entries = read(directory)
            // Skips writing when nothing was read, so a missing or unreadable file is not
            // recreated.
            if (entries.isNotEmpty()) {
                write(
                    directory,
                    entries.filter { nowWallMs - it.atWallMs in 0..MAX_AGE_MS },
                )
            }
        }

    /**
     * Any failure, such as a missing file, bad JSON or another version, yields an empty list.
     */
    private fun read(directory: File): List<Intent> = runCatching {
        val file = File(directory, FILE)
        check(file.isFile) { "no intents" }
        val json = JSONObject(file.readText(Charsets.UTF_8))
        check(json.optInt("version") == VERSION) { "unknown version" }
        val intents = json.optJSONArray("intents") ?: JSONArray()
        (0 until intents.length()).mapNotNull { index ->
            val item = intents.optJSONObject(index) ?: return@mapNotNull null
            Intent(
                packageName = item.optString("packageName")
                    .takeIf(String::isNotBlank)
                    ?: return@mapNotNull null,
                userId = item.optInt("userId"),
                instanceId = item.optString("instanceId")
                    .takeIf { it.isNotBlank() && it != "null" },
                pid = item.optInt("pid"),
                reason = item.optString("reason").take(24),
                atWallMs = item.optLong("at"),
            )
        }.filter { it.atWallMs > 0L && (it.pid > 0 || it.instanceId != null) }
    }.getOrElse { emptyList() }

    private fun write(directory: File, intents: List<Intent>) {
        val array = JSONArray()
        intents.forEach {
            array.put(
                JSONObject()
                    .put("packageName", it.packageName)
                    .put("userId", it.userId)
                    .put("instanceId", it.instanceId ?: JSONObject.NULL)
                    .put("pid", it.pid)
                    .put("reason", it.reason)
                    .put("at", it.atWallMs)
            )
        }
        val file = File(directory, FILE)
        // Writes to a side file, then renames it over the real one, and falls back to copy and
        // delete if the rename fails.
        val temporary = File(directory, "$FILE.new")
        runCatching {
            directory.mkdirs()
            temporary.writeText(
                JSONObject()
                    .put("version", VERSION)
                    .put("intents", array)
                    .toString(),
                Charsets.UTF_8,
            )
            if (!temporary.renameTo(file)) {
                temporary.copyTo(file, overwrite = true)
                temporary.delete()
            }
        }
    }
}
