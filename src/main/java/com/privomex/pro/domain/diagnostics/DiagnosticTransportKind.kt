/*
 * Tells apart the two kinds of transport work: report upload and deletion.
 */
package com.privomex.pro.domain.diagnostics

enum class DiagnosticTransportKind {
    REPORT,
    DELETION
}
