/*
 * Bundles report summaries with capture, pending-deletion and message state; totalBytes defaults
 * to zero.
 */
package com.privomex.pro.domain.diagnostics

data class DiagnosticLibrary(
    val reports: List<DiagnosticSummary>,
    val capturePaused: Boolean,
    val pendingDeletions: Int,
    val message: String?,
    val totalBytes: Long = 0L,
)
