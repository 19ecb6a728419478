/*
 * Holds one checked stored incident, as returned by pending.
 */
package com.privomex.pro.domain.diagnostics

import org.json.JSONObject

internal data class DiagnosticEmergencyRecord(
    val incidentId: String,
    val area: String,
    val code: String,
    val exception: JSONObject?
)
