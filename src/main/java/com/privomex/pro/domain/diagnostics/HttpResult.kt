/*
 * Holds one HTTP response: status code, body text and an optional retry delay in milliseconds.
 */
package com.privomex.pro.domain.diagnostics

internal data class HttpResult(
    val code: Int,
    val body: String,
    val retryAfterMs: Long?
)
