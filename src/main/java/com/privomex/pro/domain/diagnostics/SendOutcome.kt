package com.privomex.pro.domain.diagnostics

/**
 * How one send ended, as the runner reports it to the store.
 */
internal sealed class SendOutcome {
    data class Delivered(val receipt: String?) : SendOutcome()
    data class Retry(val error: String, val retryAfterMs: Long? = null) : SendOutcome()
    data class Permanent(val error: String) : SendOutcome()
    data class RemoteUnavailable(val reason: String) : SendOutcome()
}
