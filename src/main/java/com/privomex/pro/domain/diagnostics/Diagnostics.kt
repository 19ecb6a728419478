/*
 * Holds one process-wide DiagnosticRuntime behind a volatile field and forwards every call to it.
 * initialize builds the runtime under a lock and installs its crash handler. If creation throws,
 * the field stays null, so a later initialize tries again. record, library, the bulk deletes and
 * runTransportForJob swallow failures and return defaults, while the other calls throw
 * IllegalStateException when no runtime exists.
 */
package com.privomex.pro.domain.diagnostics

import android.content.Context
import org.json.JSONObject

object Diagnostics {
    @Volatile private var runtime: DiagnosticRuntime? = null

    fun initialize(context: Context) {
        // The unlocked check skips synchronization once a runtime exists. The check inside the
        // lock keeps two racing threads from both creating one.
        if (runtime != null) return
        synchronized(this) {
            if (runtime != null) return
            val created = try {
                DiagnosticRuntime.create(context.applicationContext ?: context, false)
            } catch (_: Throwable) {
                null
            }
            runtime = created
            if (created != null) {
                // A failing crash-handler install is ignored, so the runtime stays usable.
                try {
                    created.installHostCrashHandler()
                } catch (_: Throwable) {}
            }
        }
    }

    fun record(
        area: String,
        code: String,
        failure: Boolean = false,
        guest: JSONObject? = null,
        incidentId: String? = null,
        error: Throwable? = null,
        evidence: JSONObject? = null
    ) {
        try {
            runtime?.record(area, code, failure, guest, incidentId, error, evidence)
        } catch (_: Throwable) {}
    }
    fun library(): DiagnosticLibrary {
        return try {
            // The two messages tell an absent runtime apart from one that threw.
            runtime?.library() ?: DiagnosticLibrary(emptyList(), true, 0, "Diagnóstico indisponível neste processo.")
        } catch (_: Throwable) {
            DiagnosticLibrary(emptyList(), true, 0, "Diagnóstico indisponível; tente novamente.")
        }
    }
    /**
     * These forwarding calls propagate IllegalStateException when no runtime exists, as well as
     * any exception the runtime throws.
     */
    fun newAnalysis() = requireRuntime().newAnalysis()

    fun startCapture() = requireRuntime().startCapture()

    fun deleteLocal(reportId: String) = requireRuntime().deleteLocal(reportId)

    fun finish(reportId: String) = requireRuntime().finish(reportId)

    fun authorizeSend(reportId: String) = requireRuntime().authorizeSend(reportId)

    fun delete(reportId: String) = requireRuntime().delete(reportId)

    fun deleteSentReports(): Int = runCatching {
        requireRuntime().deleteOld(DiagnosticCleanup.ALL_SENT, localOnly = true)
    }.getOrDefault(0)

    fun deleteAllButLatest(): Int = runCatching {
        requireRuntime().deleteOld(DiagnosticCleanup.ALL_BUT_LATEST, localOnly = true)
    }.getOrDefault(0)

    fun copyAnalysis(reportId: String): String = requireRuntime().copyAnalysis(reportId)

    fun retryPendingDeletions() = requireRuntime().retryPendingDeletions()

    private fun requireRuntime(): DiagnosticRuntime =
        runtime ?: throw IllegalStateException("Diagnóstico indisponível neste processo.")

    internal fun runTransportForJob(): Boolean = runCatching {
        // A null runtime or any failure yields false, so no reschedule is requested.
        runtime?.runTransport() == true
    }.getOrDefault(false)
}
