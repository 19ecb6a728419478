/*
 * Bundles default caps for diagnostics: counts, byte sizes, an attempt limit, and lock and lease
 * durations in milliseconds, each overridable per instance.
 */
package com.privomex.pro.domain.diagnostics

/**
 * maxBodyBytes works out to 1,048,576 + 65,536 = 1,114,112 bytes, and sendLeaseMs to 600,000 ms.
 */
data class DiagnosticLimits(
    val maxReports: Int = 20,
    val maxContentBytes: Long = 20L * 1024L * 1024L,
    val maxMetaBytes: Long = 2L * 1024L * 1024L,
    val maxEvents: Int = 1_000,
    val maxCaptureBytes: Long = 1L * 1024L * 1024L,
    val maxBodyBytes: Long = 1L * 1024L * 1024L + 64L * 1024L,
    val maxTransportObjects: Int = 64,
    val maxPatterns: Int = 256,
    val maxIncidents: Int = 256,
    val maxFrames: Int = 96,
    val maxContexts: Int = 64,
    val maxAttempts: Int = 5,
    val sendLeaseMs: Long = 10L * 60L * 1_000L,
    val recordLockMs: Long = 8,
    val manageLockMs: Long = 2_000
)
