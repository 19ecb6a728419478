/*
 * Pairs a report id with a base64url key string and an attempt count.
 */
package com.privomex.pro.domain.diagnostics

data class DeleteTicket(
    val reportId: String,
    val keyBase64Url: String,
    val attempt: Int
)
