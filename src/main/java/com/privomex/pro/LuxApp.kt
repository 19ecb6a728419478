/*
 * Sets up diagnostics and a runtime engine when each app process starts, and logs heap snapshots
 * when the main process comes under memory pressure. The engine is attached in attachBaseContext
 * and created in onCreate, which runs afterwards, and each step is logged before and after under
 * the "host" flow. The sender process skips both engine steps.
 */
package com.privomex.pro

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.privomex.pro.domain.diagnostics.DiagnosticProcess
import com.privomex.pro.domain.diagnostics.Diagnostics
import com.privomex.pro.domain.virtual.BlackBoxRuntime
import org.json.JSONObject

class LuxApp : Application() {
    /**
     * Set once in attachBaseContext from the base context; only the main process logs memory
     * callbacks.
     */
    private var observesHostProcess = false

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Assigned first so code run during the engine attach can reach it; reading instance
        // before this throws, since it is lateinit.
        instance = this
        if (base != null) {
            observesHostProcess = DiagnosticProcess.isMain(base)
            Diagnostics.initialize(base)
            if (!DiagnosticProcess.isSender(base)) {
                Diagnostics.record(FLOW, "ENGINE_ATTACH_STARTED")
                BlackBoxRuntime.attach(base)
                Diagnostics.record(FLOW, "ENGINE_ATTACH_COMPLETED")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Returns before diagnostics or the engine are touched, matching the sender check in
        // attachBaseContext.
        if (DiagnosticProcess.isSender(this)) return
        Diagnostics.initialize(this)
        Diagnostics.record(FLOW, "ENGINE_CREATE_STARTED")
        BlackBoxRuntime.create()
        Diagnostics.record(FLOW, "ENGINE_CREATE_COMPLETED")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (observesHostProcess) {
            Diagnostics.record(
                FLOW,
                "HOST_TRIM_MEMORY",
                evidence = memoryEvidence(trimLevel = level),
            )
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (observesHostProcess) {
            Diagnostics.record(
                FLOW,
                "HOST_LOW_MEMORY",
                evidence = memoryEvidence(lowMemory = true),
            )
        }
    }

    // Heap snapshot of the host process; null if it could not be built.
    private fun memoryEvidence(trimLevel: Int? = null, lowMemory: Boolean? = null): JSONObject? = runCatching {
        val runtime = Runtime.getRuntime()
        JSONObject()
            .put("source", "host_process")
            .put("pid", android.os.Process.myPid())
            .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
            .put("heapUsedKiB", (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L) / 1024L)
            .put("heapMaxKiB", runtime.maxMemory() / 1024L)
            .also { values ->
                trimLevel?.let { values.put("trimLevel", it) }
                // Only flags that were passed are added, so a trim report has no lowMemory key and
                // a low-memory report has no trimLevel key.
                lowMemory?.let { values.put("lowMemory", it) }
            }
            .let { metrics -> JSONObject().put("metrics", metrics) }
    }.getOrNull()

    companion object {
        private const val FLOW = "host"
        lateinit var instance: LuxApp
            private set
    }
}
