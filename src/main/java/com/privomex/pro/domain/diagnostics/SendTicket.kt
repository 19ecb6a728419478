package com.privomex.pro.domain.diagnostics

/**
 * One send as the store hands it to the runner: the payload bytes with their hash, the report key
 * as base64url text and the attempt number it counted.
 */
internal class SendTicket(
    val reportId: String,
    val payload: ByteArray,
    val payloadSha256: String,
    val keyBase64Url: String,
    val installationId: String,
    val attempt: Int,
    val startedAt: Long
)
