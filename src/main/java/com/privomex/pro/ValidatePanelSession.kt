/*
 * Calls the panel's validate endpoint off the main thread; a success carrying an expiry is merged
 * into the session, saved, and reflected in the activity's authorization and label. Exceptions
 * still propagate, but the validating flag is cleared either way.
 */
package com.privomex.pro

import com.privomex.pro.data.network.PanelApiClient
import com.privomex.pro.domain.license.LicenseGate
import com.privomex.pro.domain.license.LicenseSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Revalida a licença no painel.
// Só limpa a licença local quando a razão é licença ausente ou revogada.
suspend fun validatePanelSession(
    activity: MainActivity,
    session: LicenseSession,
    deviceId: String,
) {
    try {
        val result =
            withContext(Dispatchers.IO) {
                PanelApiClient.validate(session.licenseId, deviceId)
            }
        // A success without an expiry, or any other failure reason, leaves the stored license
        // unchanged.
        if (result.ok && result.expiresAtEpochMs != null) {
            val updated =
                session.copy(
                    licenseId = result.licenseId ?: session.licenseId,
                    expiresAtEpochMs = result.expiresAtEpochMs,
                    plan = result.plan ?: session.plan,
                )
            LicenseGate.save(activity, updated)
            // Authorization is read back from the gate after saving instead of being set to true
            // directly.
            activity.authorized = LicenseGate.isAuthorized(activity)
            activity.licenseLabel = "${updated.plan} · ${updated.licenseId}"
        } else if (result.reason in listOf("missing_license", "revoked_license")) {
            LicenseGate.clear(activity)
            activity.authorized = false
            activity.licenseLabel = "sem licença"
        }
    } finally {
        activity.validating = false
    }
}
