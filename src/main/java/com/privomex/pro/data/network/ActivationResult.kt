/*
 * Holds an activation outcome as an ok flag and message; the other fields default to null, and
 * networkError defaults to false.
 */
package com.privomex.pro.data.network

data class ActivationResult(
    val ok: Boolean,
    val message: String,
    val licenseId: String? = null,
    val expiresAtEpochMs: Long? = null,
    val plan: String? = null,
    val reason: String? = null,
    val networkError: Boolean = false,
)
