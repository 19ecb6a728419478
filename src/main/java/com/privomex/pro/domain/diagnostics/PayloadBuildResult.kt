package com.privomex.pro.domain.diagnostics

/**
 * The encoded payload, the hash of exactly these bytes, its coverage and how many events it holds.
 */
internal class PayloadBuildResult(
    val bytes: ByteArray,
    val sha256: String,
    val coverage: String,
    val truncated: Boolean,
    val eventCount: Int
)
