/*
 * Holds an access outcome: ok flag, message, optional raw JSON body and a network-error flag.
 */
package com.privomex.pro.data.network

import org.json.JSONObject

data class StoreAccessResult(
    val ok: Boolean,
    val message: String,
    val raw: JSONObject? = null,
    val networkError: Boolean = false
)
