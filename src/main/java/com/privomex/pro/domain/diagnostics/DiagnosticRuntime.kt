/*
 * Keeps diagnostic reports on the device and exposes the operations the rest of the app uses on
 * them, by wrapping a DiagnosticStore kept under the app's files directory in a folder named
 * diagnostics. The create factory builds that store from device facts and build info, opens it,
 * and schedules a transport job when work is pending. User actions pass through to the store and
 * throw IllegalStateException when the store reports failure. Actions that change what must be
 * sent or deleted remotely reschedule the background job through DiagnosticScheduler. Recording
 * and listing swallow store errors so diagnostics never break the calling code.
 */
package com.privomex.pro.domain.diagnostics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.system.Os
import android.system.OsConstants
import com.privomex.pro.BuildConfig
import org.json.JSONObject
import java.io.File

class DiagnosticRuntime private constructor(
    private val context: Context,
    private val store: DiagnosticStore,
    private val baseUrl: String,
    private val senderProcess: Boolean,
) {
    /**
     * Every throwable from the store is dropped here, so a failed write loses that entry silently
     * instead of reaching the caller.
     */
    fun record(
        area: String,
        code: String,
        failure: Boolean,
        guest: JSONObject?,
        incidentId: String?,
        error: Throwable?,
        evidence: JSONObject? = null,
    ) {
        try {
            store.record(area, code, failure, guest, incidentId, error, evidence)
        } catch (_: Throwable) {
        }
    }

    /**
     * If the store throws, the caller gets an empty DiagnosticLibrary carrying a fixed user-facing
     * message rather than an exception.
     */
    fun library(): DiagnosticLibrary =
        try {
            store.library()
        } catch (_: Throwable) {
            DiagnosticLibrary(emptyList(), true, 0, "Diagnóstico indisponível; tente novamente.")
        }
    /**
     * These check wrappers throw IllegalStateException with the given message whenever the store
     * call returns false.
     */
    fun newAnalysis() = check(store.newAnalysis()) { "Não foi possível iniciar uma nova análise." }
    fun startCapture() =
        check(store.startCapture()) { "Já existe uma análise. Envie ou exclua antes de iniciar outra." }
    fun finish(reportId: String) = check(store.finish(reportId)) { "Não foi possível concluir a análise selecionada." }
    /**
     * The job is scheduled only after check passes, so a refused authorization schedules nothing.
     */
    fun authorizeSend(reportId: String) {
        check(store.authorizeSend(reportId)) { "Não foi possível autorizar o envio da análise." }
        DiagnosticScheduler.schedule(context)
    }
    fun delete(reportId: String) {
        check(store.delete(reportId)) { "Não foi possível excluir a análise selecionada." }
        DiagnosticScheduler.schedule(context)
    }
    /**
     * Returns the number of reports removed and reschedules the job only when that number is above
     * zero.
     */
    fun deleteOld(policy: DiagnosticCleanup, localOnly: Boolean = false): Int =
        store.deleteOld(policy, localOnly = localOnly).also {
            if (it > 0) DiagnosticScheduler.schedule(context)
        }
    fun deleteLocal(reportId: String) =
        check(store.deleteLocal(reportId)) { "Não foi possível remover a análise deste aparelho." }
    /**
     * A null result from the store becomes an IllegalStateException through error.
     */
    fun copyAnalysis(reportId: String): String =
        store.copyAnalysis(reportId) ?: error("Não foi possível copiar a análise selecionada.")

    fun retryPendingDeletions() {
        check(store.retryPendingDeletions()) { "Não foi possível retomar as exclusões pendentes." }
        DiagnosticScheduler.schedule(context)
    }

    /**
     * Any exception from the runner turns into false, so the caller sees one failure signal for
     * every kind of error.
     */
    fun runTransport(): Boolean =
        runCatching { DiagnosticTransportRunner(store, baseUrl, UrlConnectionHttpTransport()).run() }
            .getOrDefault(false)

    /**
     * Installs the handler only in the main process and never in the sender process. A crash is
     * first written as a normal failure entry; if that call throws or returns false,
     * captureHostCrash is used as a fallback.
     */
    fun installHostCrashHandler() {
        if (senderProcess || !DiagnosticProcess.isMain(context)) return
        DiagnosticHostCrash.install(
            processName = DiagnosticProcess.currentName(),
            packageName = context.packageName,
        ) { throwable ->
            val written = runCatching {
                store.record("host", "HOST_JAVA_CRASH", true, null, null, throwable, null, false)
            }.getOrDefault(false)
            if (!written) {
                store.captureHostCrash(throwable)
            }
        }
    }

    companion object {
        /** JVM system property that points the reports base URL at another host, e.g. this machine. */
        const val REPORTS_URL_SETTING = "lux.reports.url"

        /**
         * Order matters: the store is opened before the runtime exists, and the job is scheduled
         * with a 5 second delay only outside the sender process and only when transport work is
         * pending.
         */
        fun create(context: Context, allowStartCapture: Boolean): DiagnosticRuntime {
            val application = context.applicationContext ?: context
            val device = readDevice(application)
            val launcher = DiagnosticLauncherInfo(
                BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME,
                hostApkAbi(device.pointerBits),
            )
            val store = DiagnosticStore(
                root = File(application.filesDir, "diagnostics"),
                device = device,
                launcher = launcher,
                deleteDeliveredReports = true,
                manualCapture = true,
            )
            store.open(allowStartCapture)
            val runtime = DiagnosticRuntime(
                context = application,
                store = store,
                baseUrl = System.getProperty(REPORTS_URL_SETTING, "https://reports.example").trimEnd('/'),
                senderProcess = DiagnosticProcess.isSender(application),
            )
            if (!runtime.senderProcess && store.hasPendingTransport()) {
                DiagnosticScheduler.schedule(application, delayMs = 5_000L)
            }
            return runtime
        }

        private fun readDevice(context: Context): DiagnosticDeviceInfo {
            // Stays null if Process.is64Bit throws.
            val bits = runCatching { if (Process.is64Bit()) 64 else 32 }.getOrNull()
            // Page sizes outside 1024..65536 are dropped to null; for example 4096 is kept and 0
            // is discarded.
            val page = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE).toInt() }
                .getOrNull()?.takeIf { it in 1024..65536 }
            val packageManager = context.packageManager
            // TV features are checked first, so a TV that also reports a touchscreen is still
            // classed as "tv".
            val formFactor = when {
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) -> "tv"
                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) -> "touch"
                else -> "unknown"
            }
            // Manufacturer and model are capped at 64 and 96 characters, sdk is kept at 1 or more,
            // and at most 8 ABIs are kept.
            return DiagnosticDeviceInfo(
                manufacturer = DiagnosticSanitizer.text(Build.MANUFACTURER, 64),
                model = DiagnosticSanitizer.text(Build.MODEL, 96),
                sdk = Build.VERSION.SDK_INT.coerceAtLeast(1),
                abis = Build.SUPPORTED_ABIS.take(8),
                pointerBits = bits,
                pageSizeBytes = page,
                uiClass = formFactor,
            )
        }

        /**
         * Returns the first ABI for the process bitness, for example the first 64-bit ABI when
         * pointerBits is 64. An unknown bitness uses the full list, and an empty list gives
         * "unknown".
         */
        private fun hostApkAbi(pointerBits: Int?): String {
            val abis = when (pointerBits) {
                64 -> Build.SUPPORTED_64_BIT_ABIS
                32 -> Build.SUPPORTED_32_BIT_ABIS
                else -> Build.SUPPORTED_ABIS
            }
            return abis.firstOrNull() ?: "unknown"
        }
    }
}
