/*
 * Runs each scheduled diagnostics job on a background thread: it initializes Diagnostics, runs one
 * transport pass, and tells the system through jobFinished whether to reschedule. onStartJob
 * returns true because the work continues after it returns, and onStopJob returns true to ask for
 * a retry.
 */
package com.privomex.pro.domain.diagnostics

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class DiagnosticsJobService : JobService() {
    companion object {
        /**
         * With a single thread, jobs queue up and never run transport passes at the same time in
         * this process.
         */
        private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "lux-diagnostics-sender").apply { isDaemon = true }
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        EXECUTOR.execute {
            Diagnostics.initialize(applicationContext)
            val retry = try {
                Diagnostics.runTransportForJob()
            } catch (_: Throwable) {
                true
            }
            jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
