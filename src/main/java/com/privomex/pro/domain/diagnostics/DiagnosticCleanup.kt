/*
 * Lists three cleanup choices as plain constants with no behaviour attached.
 */
package com.privomex.pro.domain.diagnostics

enum class DiagnosticCleanup { ALL_SENT, SENT_OLDER_THAN_7_DAYS, ALL_BUT_LATEST }
