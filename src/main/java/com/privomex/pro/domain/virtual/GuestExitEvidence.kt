/*
 * Works out why a guest process died by reading this app's own process exit history (Android 11
 * and later). It picks the record that best matches a launch and turns it into an Evidence value,
 * which classify maps to a failure Classification. find polls query until a match appears or a
 * capped wait runs out. query converts the platform records to ExitCandidate and lets selectIndex
 * choose one; only then is that record's trace read and handed to GuestTraceParser. select makes
 * the same choice over candidates the caller supplies, with no trace. Correlation and coverage
 * strings record how strongly the match and the trace are established.
 */
package com.privomex.pro.domain.virtual

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.io.ByteArrayOutputStream
import org.json.JSONObject

object GuestExitEvidence {
    data class Evidence(
        val reason: String,
        val rawReason: Int,
        val status: Int,
        val importance: Int,
        val traceAvailable: Boolean,
        val correlation: String,
        val coverage: String,
        val timestamp: Long,
        val pid: Int,
        val sanitizedTrace: JSONObject? = null
    ) {
        /**
         * confirmedCrash holds for exactly the reasons in TRACE_REASONS; "signaled" and "unknown"
         * fall in neither set.
         */
        val confirmedCrash: Boolean get() = reason in setOf("crash", "native_crash", "anr", "initialization_failure")
        val normalExit: Boolean get() = reason in setOf("stopped", "low_memory", "exit_self", "system", "excessive_resource")
    }

    data class Classification(
        val code: String,
        val failure: Boolean,
        val coverage: String,
        val exitReason: String
    )

    class ExitCandidate(
        val uid: Int, val pid: Int, val timestamp: Long,
        val summary: ByteArray?, val reason: Int, val status: Int = 0,
        val importance: Int = 0, val traceAvailable: Boolean = false
    )

    fun classifyObservedDeath(evidence: Evidence?, stopped: Boolean, observation: String?): Classification =
        classify(evidence, stopped).let { base ->
            if (evidence == null && !stopped && observation != null) base.copy(code = "GUEST_DIED_UNKNOWN") else base
        }

    /**
     * Crash-type reasons are checked before stopped, so a recorded native crash wins even when the
     * caller reports a stop. Stopped wins over normal exits and reports "stopped" as the exit
     * reason. Example: reason "signaled" and not stopped is not a normal exit, so the result is
     * GUEST_DIED_UNKNOWN with failure true and exit reason "signaled".
     */
    fun classify(evidence: Evidence?, stopped: Boolean): Classification = when {
        evidence?.reason == "native_crash" -> Classification("GUEST_NATIVE_CRASH", true, evidence.coverage, evidence.reason)
        evidence?.reason == "anr" -> Classification("GUEST_ANR", true, evidence.coverage, evidence.reason)
        evidence?.reason == "crash" -> Classification("GUEST_BINDER_DIED", true, evidence.coverage, evidence.reason)
        evidence?.reason == "initialization_failure" -> Classification("GUEST_LIFECYCLE_FAILED", true, evidence.coverage, evidence.reason)
        stopped -> Classification("GUEST_STOPPED", false, evidence?.coverage ?: "full", "stopped")
        evidence?.normalExit == true -> Classification("GUEST_PROCESS_EXIT", false, evidence.coverage, evidence.reason)
        else -> Classification("GUEST_DIED_UNKNOWN", true, evidence?.coverage ?: "partial", evidence?.reason ?: "unknown")
    }

    /**
     * Blocks the calling thread. The wait is clamped to 0..2000 ms and query runs at least once,
     * then every 100 ms. With waitMs 500 that is about six attempts before null is returned.
     */
    fun find(
        context: Context,
        launchId: String?,
        pid: Int,
        waitMs: Long,
        sinceWallMs: Long = 0L
    ): Evidence? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // These bytes are compared with each record's process state summary, byte for byte.
        val summary = launchId?.toByteArray(Charsets.UTF_8)
        val deadline = SystemClock.elapsedRealtime() + waitMs.coerceIn(0L, 2_000L)
        while (true) {
            query(context, summary, pid, sinceWallMs)?.let { return it }
            if (SystemClock.elapsedRealtime() >= deadline) return null
            SystemClock.sleep(100L)
        }
    }

    fun select(records: List<ExitCandidate>, hostUid: Int, summary: ByteArray?, pid: Int, sinceWallMs: Long): Evidence? =
        // Pure selection path has no ApplicationExitInfo and therefore no trace stream.
        selectIndex(records, hostUid, summary, pid, sinceWallMs)?.let { idx ->
            val selected = records[idx]
            // Correlation is derived the same way as in query, and toEvidence still drops
            // traceAvailable for reasons outside TRACE_REASONS.
            toEvidence(selected, correlationOf(selected, summary), selected.traceAvailable, null)
        }

    private fun query(context: Context, summary: ByteArray?, pid: Int, sinceWallMs: Long): Evidence? {
        // Any failure from the service is swallowed into an empty list, so find keeps polling
        // until its deadline. Pid 0 asks for records of every process, at most 32.
        val source = runCatching {
            context.getSystemService(ActivityManager::class.java)
                ?.getHistoricalProcessExitReasons(context.packageName, 0, 32)
        }.getOrNull().orEmpty()
        if (source.isEmpty()) return null
        // Candidates keep the order of source, so the index from selectIndex addresses both lists.
        val candidates = source.map {
            ExitCandidate(
                it.realUid, it.pid, it.timestamp, it.processStateSummary,
                it.reason, it.status, it.importance, false
            )
        }
        // Index selection happens before reading any trace, so unrelated historical
        // traces are never opened; selected traces are capped in readSanitizedTrace().
        val index = selectIndex(candidates, Process.myUid(), summary, pid, sinceWallMs) ?: return null
        val selected = candidates[index]
        val reason = reasonName(selected.reason)
        // The trace counts as available only when the parser reports it parsed, not truncated and
        // with full coverage.
        val trace = if (reason in TRACE_REASONS) source[index].readSanitizedTrace(reason) else null
        return toEvidence(
            selected, correlationOf(selected, summary),
            trace?.optBoolean("parsed") == true &&
                !trace.optBoolean("truncated") &&
                trace.optString("coverage") == "full",
            trace
        )
    }

    /**
     * The first pass takes the newest host-uid record whose summary equals the launch summary,
     * whatever its pid or time. Otherwise it falls back to the pid, which must be positive, and
     * keeps records no older than sinceWallMs whose summary is absent or equal. Example: with
     * summary set and pid 1234, a pid-1234 record with a different summary is excluded, but one
     * with no summary is accepted.
     */
    private fun selectIndex(
        records: List<ExitCandidate>, hostUid: Int,
        summary: ByteArray?, pid: Int, sinceWallMs: Long
    ): Int? {
        if (summary != null) {
            records.indices.filter {
                val record = records[it]
                record.uid == hostUid && record.summary != null &&
                    record.summary.contentEquals(summary)
            }.maxByOrNull { records[it].timestamp }?.let { return it }
        }
        if (pid <= 0) return null
        return records.indices
            .filter {
                val record = records[it]
                record.uid == hostUid && record.pid == pid && record.timestamp >= sinceWallMs &&
                    (summary == null || record.summary?.contentEquals(summary) != false)
            }
            .maxByOrNull { records[it].timestamp }
    }

    /**
     * A pid fallback match whose record has no summary yields "pid-time".
     */
    private fun correlationOf(record: ExitCandidate, summary: ByteArray?): String =
        if (summary != null && record.summary?.contentEquals(summary) == true) "launch-summary" else "pid-time"

    private fun toEvidence(
        record: ExitCandidate,
        correlation: String,
        traceAvailable: Boolean,
        sanitizedTrace: JSONObject?
    ): Evidence {
        val reason = reasonName(record.reason)
        val available = traceAvailable && reason in TRACE_REASONS
        return Evidence(
            reason, record.reason, record.status, record.importance, available,
            correlation, coverage(reason, correlation, available), record.timestamp, record.pid,
            sanitizedTrace
        )
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun ApplicationExitInfo.readSanitizedTrace(reason: String): JSONObject? {
        // A missing or failing trace stream yields the parser's unavailable result rather than
        // null.
        val stream = runCatching { traceInputStream }.getOrNull() ?: return GuestTraceParser.unavailable()
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var total = 0
            var truncated = false
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // At most 262,144 bytes are kept. A read that crosses the limit writes only the
                // remainder, marks the trace truncated and stops. Example: at total 260,000 a
                // 4,096-byte read writes 2,144 bytes.
                val remaining = 256 * 1024 - total
                if (n > remaining) {
                    if (remaining > 0) output.write(buffer, 0, remaining)
                    truncated = true
                    break
                }
                output.write(buffer, 0, n)
                total += n
            }
            return GuestTraceParser.fromExitBytes(output.toByteArray(), truncated, reason)
        }
    }

    /**
     * Any code not listed maps to "unknown", which classify treats as an unexplained death.
     */
    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED -> "stopped"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "system"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource"
        // Freezer and package state/update reasons from newer API levels
        14, 15, 16 -> "system"
        else -> "unknown"
    }

    /**
     * Example: a crash matched by launch summary with a trace gives "full", while the same crash
     * matched by pid-time gives "partial". native_crash is always partial. exit_self matched by
     * launch summary gives "full".
     */
    fun coverage(reason: String, correlation: String, traceAvailable: Boolean): String {
        val partial = when (reason) {
            "crash" -> correlation != "launch-summary" || !traceAvailable
            "native_crash", "anr", "initialization_failure",
            "unknown", "signaled", "other" -> true
            else -> correlation != "launch-summary"
        }
        return if (partial) "partial" else "full"
    }

    /**
     * Only these reasons have their trace read, and only for them does toEvidence keep trace
     * availability.
     */
    private val TRACE_REASONS = setOf("crash", "native_crash", "anr", "initialization_failure")
}
