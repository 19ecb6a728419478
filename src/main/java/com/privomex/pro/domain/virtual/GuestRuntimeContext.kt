/*
 * Holds the identity and build details of one guest app process and turns them into a schema-1
 * JSON record and back. toJson writes the stored fields plus optional startup diagnostics.
 * fromJson rebuilds the fields and returns null if reading fails.
 */
package com.privomex.pro.domain.virtual

import org.json.JSONObject

internal data class GuestRuntimeContext(
    val packageName: String,
    val userId: Int,
    val launchId: String? = null,
    val instanceId: String? = null,
    val processName: String? = null,
    val pid: Int = 0,
    val appVersionName: String? = null,
    val appVersionCode: Long? = null,
    val apkSha256: String? = null,
    val processAbi: String? = null,
    val process64Bit: Boolean? = null,
    val recipe: JSONObject? = null,
) {
    /**
     * The five parameters are not stored in the class: they appear only in the output, and
     * fromJson ignores them, so they are lost on a round trip.
     */
    fun toJson(
        stage: String? = null,
        startupFailureType: String? = null,
        startupRetryCount: Int = 0,
        coverage: String? = null,
        source: String? = null,
    ): JSONObject = JSONObject()
        .put("schema", 1)
        .apply {
            instanceId?.let { put("instanceId", it) }
            // These keys are always present, written as JSON null when unset, while the
            // let-guarded keys are left out entirely.
            put("launchId", launchId ?: JSONObject.NULL)
            put("packageName", packageName)
            processName?.let { put("processName", it) }
            put("userId", userId)
            // A pid of zero or below is left out, and fromJson defaults a missing pid to 0, so
            // such values read back as 0.
            if (pid > 0) put("pid", pid)
            put("appVersionName", appVersionName ?: JSONObject.NULL)
            put("appVersionCode", appVersionCode ?: JSONObject.NULL)
            // Written as JSON null whenever GuestDiagnostics.safeHash returns null.
            put("apkSha256", GuestDiagnostics.safeHash(apkSha256) ?: JSONObject.NULL)
            put("processAbi", processAbi ?: JSONObject.NULL)
            put("process64Bit", process64Bit ?: JSONObject.NULL)
            put("recipe", recipe ?: JSONObject.NULL)
            stage?.let { put("stage", it) }
            startupFailureType?.let { put("startupFailureType", it) }
            if (startupRetryCount > 0) put("startupRetryCount", startupRetryCount)
            coverage?.let { put("coverage", it) }
            source?.let { put("source", it) }
        }

    companion object {
        /** Returns null when the JSON has no usable packageName or cannot be read. */
        fun fromJson(json: JSONObject): GuestRuntimeContext? = runCatching {
            // org.json's optString gives "null" for a JSON null, so that text is treated as
            // absent. appVersionCode defaults to -1 and is kept only if it is at least 0, so a
            // missing code reads as null. process64Bit is checked with has and isNull so a missing
            // key stays null rather than becoming false.
            GuestRuntimeContext(
                packageName = json.optString("packageName").takeIf { it.isNotBlank() }
                    ?: throw IllegalArgumentException("missing packageName"),
                userId = json.optInt("userId", 0),
                launchId = json.optString("launchId").takeIf { it.isNotBlank() && it != "null" },
                instanceId = json.optString("instanceId").takeIf { it.isNotBlank() && it != "null" },
                processName = json.optString("processName").takeIf { it.isNotBlank() && it != "null" },
                pid = json.optInt("pid", 0),
                appVersionName = json.optString("appVersionName").takeIf { it.isNotBlank() && it != "null" },
                appVersionCode = json.optLong("appVersionCode", -1L).takeIf { it >= 0L },
                apkSha256 = GuestDiagnostics.safeHash(json.optString("apkSha256")),
                processAbi = json.optString("processAbi").takeIf { it.isNotBlank() && it != "null" },
                process64Bit = if (json.has("process64Bit") && !json.isNull("process64Bit")) json.optBoolean("process64Bit") else null,
                recipe = json.optJSONObject("recipe"),
            )
        }.getOrNull()
    }
}
