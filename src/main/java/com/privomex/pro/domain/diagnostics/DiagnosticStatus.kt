/*
 * Holds the string values used as diagnostic report statuses, from recording through sending to
 * sent or error.
 */
package com.privomex.pro.domain.diagnostics

object DiagnosticStatus {
    const val RECORDING = "recording"
    const val READY = "ready"
    const val PENDING = "pending"
    const val SENDING = "sending"
    const val SENT = "sent"
    const val ERROR = "error"
    const val PARTIAL = "partial"
    const val REMOTE_UNAVAILABLE = "remote_unavailable"
}
