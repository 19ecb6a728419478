/*
 * Builds small JSON evidence objects for guest process memory and device memory, and combines them
 * with a trace under a byte cap. The metric builders leave out any field whose input is zero,
 * negative or unknown instead of writing placeholders. payload keeps the combined object within
 * MAX_EVIDENCE_BYTES by replacing an oversized trace with a header from traceHeader. markCut then
 * carries a truncated trace into the guest object as partial coverage. Process figures come from
 * the Java runtime, /proc/self/status and Debug, and device figures from ActivityManager and
 * StatFs.
 */
package com.privomex.pro.domain.virtual

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import org.json.JSONObject

object GuestEvidence {
    /**
     * Checked against the UTF-8 bytes of the object's string form, not its character count.
     */
    const val MAX_EVIDENCE_BYTES = 8 * 1024
    const val MAX_TRACE_BYTES = 256 * 1024

    const val MAX_NATIVE_FRAMES = 32
    const val MAX_THREADS = 8
    const val MAX_FRAMES_PER_THREAD = 16
    const val MAX_TOTAL_FRAMES = 48

    /**
     * Returns null when no start time was recorded (zero or negative) or the clock runs backwards,
     * e.g. start 1000 and now 900.
     */
    fun durationMs(startedElapsed: Long, nowElapsed: Long): Long? {
        if (startedElapsed <= 0L || nowElapsed < startedElapsed) return null
        return nowElapsed - startedElapsed
    }

    /**
     * Rounds down to whole KiB; inputs under 1024 bytes, such as 1000, give 0 and are returned as
     * null so callers leave the field out.
     */
    fun kibFromBytes(bytes: Long): Long? = (bytes / 1024L).takeIf { bytes > 0L && it > 0L }

    fun markCut(guest: JSONObject?, evidence: JSONObject?) {
        // Only evidence that carries a "trace" object is considered, and guest is changed in
        // place.
        val trace = evidence?.optJSONObject("trace") ?: return
        if (trace.optBoolean("truncated") && guest != null) guest.put("coverage", "partial")
    }

    fun payload(metrics: JSONObject?, trace: JSONObject?): JSONObject? {
        if (metrics == null && trace == null) return null
        val payload = JSONObject().apply { metrics?.let { put("metrics", it) }; trace?.let { put("trace", it) } }
        if (payload.toString().toByteArray().size <= MAX_EVIDENCE_BYTES) return payload
        // Too large: fall back to a compact trace header, then to the trace alone, then to metrics alone
        if (trace != null) {
            val compact = traceHeader(trace)
            payload.put("trace", compact)
            if (payload.toString().toByteArray().size <= MAX_EVIDENCE_BYTES) return payload
            // Reached when the metrics push the combined object over the cap; this header-only
            // object drops the metrics entirely.
            if (compact.toString().toByteArray().size <= MAX_EVIDENCE_BYTES) {
                return JSONObject().put("trace", compact)
            }
            payload.remove("trace")
        }
        // Returns null when the object is empty (a lone trace whose header did not fit) or when
        // the metrics alone still exceed the cap.
        return payload.takeIf { it.length() > 0 && it.toString().toByteArray().size <= MAX_EVIDENCE_BYTES }
    }

    fun guestLifetime(pid: Int, bornElapsed: Long, atElapsed: Long): JSONObject = JSONObject()
        .put("source", "guest_process")
        .apply {
            if (pid > 0) put("pid", pid)
            if (atElapsed > 0L) put("elapsedRealtimeMs", atElapsed)
            durationMs(bornElapsed, atElapsed)?.let { put("durationMs", it) }
        }

    fun currentGuest(pid: Int, startedElapsed: Long, includePss: Boolean = true): JSONObject? {
        // Heap, RSS and PSS are read from the calling process, so any other pid yields null rather
        // than wrong figures.
        if (pid <= 0 || pid != Process.myPid()) return null
        val runtime = Runtime.getRuntime()
        val heapUsed = runtime.totalMemory() - runtime.freeMemory()
        return processMetrics(
            source = "guest_process",
            pid = pid,
            elapsedRealtimeMs = SystemClock.elapsedRealtime(),
            startedElapsed = startedElapsed,
            heapUsedBytes = heapUsed,
            heapMaxBytes = runtime.maxMemory(),
            rssKiB = readSelfRssKiB(),
            pssKiB = if (includePss) readSelfPssKiB() else -1L,
        )
    }

    fun currentDevice(context: Context): JSONObject? = runCatching {
        // This return exits currentDevice with null when the service is missing; any exception in
        // the block also yields null.
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        val memory = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memory)
        // If the storage lookup fails, storage stays null and only the memory fields are written.
        val storage = runCatching { StatFs(context.filesDir.absolutePath).availableBytes }.getOrNull()
        deviceMetrics(memory.availMem, memory.lowMemory, storage)
    }.getOrNull()

    fun processMetrics(
        source: String,
        pid: Int,
        elapsedRealtimeMs: Long,
        startedElapsed: Long,
        heapUsedBytes: Long,
        heapMaxBytes: Long,
        rssKiB: Long,
        pssKiB: Long,
    ): JSONObject = JSONObject()
        .put("source", source)
        .apply {
            if (pid > 0) put("pid", pid)
            if (elapsedRealtimeMs > 0L) put("elapsedRealtimeMs", elapsedRealtimeMs)
            durationMs(startedElapsed, elapsedRealtimeMs)?.let { put("durationMs", it) }
            kibFromBytes(heapUsedBytes)?.let { put("heapUsedKiB", it) }
            kibFromBytes(heapMaxBytes)?.let { put("heapMaxKiB", it) }
            if (rssKiB > 0L) put("rssKiB", rssKiB)
            if (pssKiB > 0L) put("pssKiB", pssKiB)
        }

    fun deviceMetrics(availableBytes: Long, lowMemory: Boolean?, storageBytes: Long?): JSONObject = JSONObject().put("source", "device").apply {
        // Example: 3,221,225,472 bytes gives availableMemoryKiB 3,145,728.
        if (availableBytes > 0L) put("availableMemoryKiB", availableBytes / 1024L)
        lowMemory?.let { put("lowMemory", it) }
        // Rounded down to whole MiB.
        storageBytes?.takeIf { it > 0L }?.let { put("availableStorageMiB", it / (1024L * 1024L)) }
    }

    /**
     * Matches exactly five fixed level values; any other level, including values between them,
     * returns false.
     */
    fun isMemoryPressure(level: Int): Boolean = level == 10 || level == 15 || level == 40 || level == 60 || level == 80

    private fun readSelfRssKiB(): Long = runCatching {
        // Takes the number from the VmRSS line, e.g. "VmRSS:   51234 kB" gives 51234; a missing
        // line, an unreadable file or a bad number gives -1.
        File("/proc/self/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("VmRSS:") }
                ?.substringAfter(":")
                ?.trim()
                ?.substringBefore(" ")
                ?.toLongOrNull()
        }
    }.getOrNull() ?: -1L

    private fun readSelfPssKiB(): Long = runCatching { Debug.getPss() }.getOrDefault(-1L)

    private fun traceHeader(trace: JSONObject): JSONObject {
        // Unrecognised formats become "unavailable" and any source other than the watchdog becomes
        // "application_exit_info", so the header holds only fixed values.
        val format = when (trace.optString("format")) {
            "native_proto" -> "native_proto"
            "java_text" -> "java_text"
            else -> "unavailable"
        }
        val source = if (trace.optString("source") == "main_thread_watchdog") "main_thread_watchdog" else "application_exit_info"
        return JSONObject().put("source", source).put("format", format)
            .put("available", if (trace.has("available")) trace.optBoolean("available") else true).put("parsed", false)
            .put("truncated", true).put("coverage", "partial")
    }
}
