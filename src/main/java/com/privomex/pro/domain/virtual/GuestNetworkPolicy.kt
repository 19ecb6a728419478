package com.privomex.pro.domain.virtual

import java.io.IOException

/** Pure DNS and HTTP fallback policy without Android dependencies. */
object GuestNetworkPolicy {
    enum class DnsEvent { NONE, SLOW_RESULT, FALLBACK, FAILED }
    enum class HttpPlan { NONE, RECORD_FAILURE }

    data class DnsOutcome(
        val event: DnsEvent,
        val replacement: List<*>?,
        val error: Throwable?,
    )

    fun recoverDns(
        host: String,
        failure: Throwable?,
        result: Any?,
        elapsedMs: Long,
        resolveSystem: (String) -> List<*>?,
    ): DnsOutcome {
        /**
         * Only I/O errors reach the system lookup; other failures end here without trying it.
         */
        if (failure != null && !canFallbackOnError(failure))
            return DnsOutcome(DnsEvent.FAILED, null, failure)
        /**
         * With no failure, any non-null result other than an empty list is kept; SLOW_RESULT marks
         * 1500 ms or more.
         */
        if (failure == null && !needsFallback(result)) {
            val slow = elapsedMs >= SLOW_DNS_MS
            return DnsOutcome(if (slow) DnsEvent.SLOW_RESULT else DnsEvent.NONE, null, null)
        }
        // Ask the system DNS path once; any error there counts as no result.
        val replacement = chooseFallback(runCatching { resolveSystem(host) }.getOrNull())
        /**
         * The original failure is kept even when the fallback succeeds.
         */
        return if (replacement != null)
            DnsOutcome(DnsEvent.FALLBACK, replacement, failure)
        else DnsOutcome(DnsEvent.FAILED, null, failure)
    }

    // Only I/O errors allow a fallback to system DNS.
    fun canFallbackOnError(error: Throwable): Boolean = error is IOException

    /**
     * A non-list value counts as a usable result.
     */
    fun needsFallback(result: Any?): Boolean = result == null || result is List<*> && result.isEmpty()
    fun chooseFallback(systemResult: List<*>?): List<*>? = systemResult?.takeIf { it.isNotEmpty() }

    fun planHttp(error: Throwable?, status: Int?): HttpPlan =
        if (error != null || isHttpFailure(status)) HttpPlan.RECORD_FAILURE else HttpPlan.NONE

    /**
     * A null status is never a failure.
     */
    fun isHttpFailure(status: Int?): Boolean = status != null && status >= 400

    /**
     * A null status is written as 0, e.g. "c|s|0".
     */
    fun eventKey(code: String, stage: String, status: Int?): String = "$code|$stage|${status ?: 0}"

    // Returns the normalised host name, or null when it is too long, has other characters or is only digits and dots.
    fun sanitizeHost(raw: String?): String? {
        val host = raw?.trim()?.lowercase()?.trimEnd('.') ?: return null
        if (host.length !in 1..MAX_HOST || !host.matches(Regex("[a-z0-9.-]+"))) return null
        return host.takeUnless { it.all(Char::isDigit) || it.contains('.') && it.all { c -> c.isDigit() || c == '.' } }
    }

    private const val SLOW_DNS_MS = 1_500L
    private const val MAX_HOST = 56
}
