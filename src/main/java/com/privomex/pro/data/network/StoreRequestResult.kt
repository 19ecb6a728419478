/*
 * Holds a request outcome: ok flag, optional status, message and a network-error flag.
 */
package com.privomex.pro.data.network

data class StoreRequestResult(
    val ok: Boolean,
    val status: String? = null,
    val message: String,
    val networkError: Boolean = false
)
