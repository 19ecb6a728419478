/*
 * Holds the list-level view of one diagnostic report: its timing, its status, its counts and the
 * areas it touched.
 */
package com.privomex.pro.domain.diagnostics

data class DiagnosticSummary(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val status: String,
    val failureCount: Int,
    val occurrenceCount: Int,
    val partial: Boolean,
    val receipt: String?,
    val areas: List<String>,
)
