/*
 * Rebuilds device and launcher info from JSON, returning null when the object is missing or lacks
 * its required key. Optional values fall back to null, empty lists or fixed defaults such as
 * "unknown" and an empty version name.
 */
package com.privomex.pro.domain.diagnostics

import org.json.JSONObject

fun diagnosticDeviceFromJson(raw: JSONObject?): DiagnosticDeviceInfo? {
    // sdk gates the device record; because it is read with optInt, non-numeric text gives 0.
    if (raw == null || !raw.has("sdk")) return null
    val abis = raw.optJSONArray("abis")?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                // Empty entries are skipped, and a missing abis array gives an empty list.
                array.optString(index).takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }.orEmpty()
    // Checking has and isNull keeps absent values null rather than optInt's 0.
    val pointerBits = raw.takeIf { it.has("pointerBits") && !it.isNull("pointerBits") }
        ?.optInt("pointerBits")
    val pageSize = raw.takeIf { it.has("pageSizeBytes") && !it.isNull("pageSizeBytes") }
        ?.optInt("pageSizeBytes")
    return DiagnosticDeviceInfo(
        manufacturer = raw.jsonText("manufacturer"),
        model = raw.jsonText("model"),
        sdk = raw.optInt("sdk"),
        soc = raw.jsonText("soc"),
        gpu = raw.jsonText("gpu"),
        abis = abis,
        pointerBits = pointerBits,
        pageSizeBytes = pageSize,
        uiClass = raw.jsonText("uiClass") ?: "unknown")
}

fun diagnosticLauncherFromJson(raw: JSONObject?): DiagnosticLauncherInfo? {
    if (raw == null || !raw.has("versionCode")) return null
    // A missing or empty hostApkAbi discards the whole record even when versionCode is present.
    val abi = raw.jsonText("hostApkAbi") ?: return null
    return DiagnosticLauncherInfo(
        versionCode = raw.optInt("versionCode"),
        versionName = raw.jsonText("versionName") ?: "",
        hostApkAbi = abi)
}

/** Value for [key], or null when missing, JSON null, empty or the literal text "null". */
private fun JSONObject.jsonText(key: String): String? =
    takeIf { has(key) && !isNull(key) }?.optString(key)?.takeIf { it.isNotEmpty() && it != "null" }
