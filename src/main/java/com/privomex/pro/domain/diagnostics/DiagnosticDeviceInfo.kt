/*
 * Describes a device for diagnostics and turns it into JSON. Only manufacturer, model and sdk lack
 * defaults, so callers must pass them; the rest fall back to null, an empty list or "unknown".
 */
package com.privomex.pro.domain.diagnostics

import org.json.JSONArray
import org.json.JSONObject

data class DiagnosticDeviceInfo(
    val manufacturer: String?,
    val model: String?,
    val sdk: Int,
    val soc: String? = null,
    val gpu: String? = null,
    val abis: List<String> = emptyList(),
    val pointerBits: Int? = null,
    val pageSizeBytes: Int? = null,
    val uiClass: String = "unknown"
) {
    /**
     * Every key is always written: a null field becomes JSONObject.NULL instead of being left out,
     * so a null model gives "model": null. The abis list becomes a JSON array, which is empty when
     * no ABIs are given.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("manufacturer", manufacturer ?: JSONObject.NULL)
        .put("model", model ?: JSONObject.NULL)
        .put("sdk", sdk)
        .put("soc", soc ?: JSONObject.NULL)
        .put("gpu", gpu ?: JSONObject.NULL)
        .put("abis", JSONArray(abis))
        .put("pointerBits", pointerBits ?: JSONObject.NULL)
        .put("pageSizeBytes", pageSizeBytes ?: JSONObject.NULL)
        .put("uiClass", uiClass)
}
