/*
 * Schedules the background diagnostics job under one fixed job ID. The job can run on any network,
 * persists across reboots and backs off exponentially from 30 seconds.
 */
package com.privomex.pro.domain.diagnostics

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object DiagnosticScheduler {
    private const val JOB_ID = 0x4c555844

    /**
     * Returns without doing anything when no JobScheduler is available. Scheduling again with the
     * same ID replaces a job that is already pending.
     */
    fun schedule(context: Context, delayMs: Long = 0L) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            ?: return
        val builder = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, DiagnosticsJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        // A delay of zero or less sets no minimum latency, so the job may run as soon as its
        // constraints are met.
        if (delayMs > 0) {
            builder.setMinimumLatency(delayMs)
        }
        // Scheduling errors are swallowed, so callers never fail because of this call.
        try {
            scheduler.schedule(builder.build())
        } catch (_: Throwable) {
        }
    }
}
