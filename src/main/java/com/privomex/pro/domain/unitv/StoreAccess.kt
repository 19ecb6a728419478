package com.privomex.pro.domain.unitv

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * The panel's last store-access reply for a licence, kept in the app's files, answered per package:
 * each app of the reply names its package, or its appId in the lab registry, and its status.
 */
object StoreAccess {
    private fun file(context: Context) = File(context.filesDir, "store-access.json")

    fun stamp(context: Context): Pair<Long, Long> = file(context).let { it.lastModified() to it.length() }

    fun save(context: Context, licenseId: String, raw: JSONObject) {
        val atomic = AtomicFile(file(context))
        val output = atomic.startWrite()
        try {
            output.write(JSONObject().put("licenseId", licenseId).put("access", raw).toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }

    /** Package name to status for [licenseId]; empty when nothing was saved for that licence. */
    fun statuses(context: Context, licenseId: String): Map<String, String> = runCatching {
        val root = JSONObject(AtomicFile(file(context)).readFully().toString(Charsets.UTF_8))
        if (root.getString("licenseId") != licenseId) return emptyMap()
        val apps = root.getJSONObject("access").optJSONArray("apps") ?: return emptyMap()
        val byAppId = LabAppRegistry.entries(context).filter { it.appId.isNotEmpty() }.associate { it.appId to it.packageName }
        (0 until apps.length()).mapNotNull { index ->
            val app = apps.optJSONObject(index) ?: return@mapNotNull null
            val packageName = app.optString("packageName").ifBlank { byAppId[app.optString("appId")] ?: "" }
            val status = app.optString("status")
            if (packageName.isBlank() || status.isBlank()) null else packageName to status
        }.toMap()
    }.getOrDefault(emptyMap())
}
