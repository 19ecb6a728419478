/*
 * Takes a JSON snapshot of the process id, uptime and heap figures, returning null if any step
 * throws.
 */
package com.privomex.pro.domain.diagnostics

import android.os.Process
import android.os.SystemClock

import org.json.JSONObject

object DiagnosticHostEvidence {
    fun metrics(): JSONObject? = runCatching {
        val runtime = Runtime.getRuntime()
        JSONObject()
            .put("source", "host_process")
            .put("pid", Process.myPid())
            .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
            .put("heapUsedKiB", ((runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0)) / 1_024)
            .put("heapMaxKiB", runtime.maxMemory().coerceAtLeast(0) / 1_024)
    }.getOrNull()
}
