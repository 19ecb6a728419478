/*
 * Keeps one license session as JSON in license.json under the app's files directory. save writes
 * all four fields, load reads them back, clear deletes the file, and isAuthorized combines load
 * with a clock check.
 */
package com.privomex.pro.domain.license

import android.content.Context
import java.io.File
import org.json.JSONObject

object LicenseGate {
    fun isAuthorized(context: Context): Boolean {
        // With no file the answer is false, but a file missing a required key makes load throw
        // instead.
        val session = load(context) ?: return false
        // Expiry is exclusive, so a session expiring at the current millisecond is already
        // rejected.
        return session.expiresAtEpochMs > System.currentTimeMillis()
    }

    fun load(context: Context): LicenseSession? {
        val file = file(context)
        if (!file.isFile) return null
        val value = JSONObject(file.readText())
        return LicenseSession(
            licenseId = value.getString("licenseId"),
            deviceId = value.getString("deviceId"),
            expiresAtEpochMs = value.getLong("expiresAtEpochMs"),
            plan = value.optString("plan", "standard"),
        )
    }

    fun save(context: Context, session: LicenseSession) {
        file(context).writeText(
            JSONObject()
                .put("licenseId", session.licenseId)
                .put("deviceId", session.deviceId)
                .put("expiresAtEpochMs", session.expiresAtEpochMs)
                .put("plan", session.plan)
                .toString(),
        )
    }

    fun clear(context: Context) {
        file(context).delete()
    }

    private fun file(context: Context): File = File(context.filesDir, "license.json")
}
