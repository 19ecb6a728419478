/*
 * Holds the license fields that LicenseGate stores and reads back.
 */
package com.privomex.pro.domain.license

data class LicenseSession(
    val licenseId: String,
    val deviceId: String,
    val expiresAtEpochMs: Long,
    val plan: String,
)
