/*
 * Holds the version code, version name and host APK ABI, and toJson writes each one under its
 * property name.
 */
package com.privomex.pro.domain.diagnostics

import org.json.JSONObject

data class DiagnosticLauncherInfo(
    val versionCode: Int,
    val versionName: String,
    val hostApkAbi: String,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("hostApkAbi", hostApkAbi)
}
