/*
 * Fetches store statuses for the current license session as a String-to-String map.
 */
package com.privomex.pro

import com.privomex.pro.domain.license.LicenseSession
import com.privomex.pro.domain.unitv.StoreAccess

internal class RefreshStatusesAction(
    private val session: LicenseSession?,
    private val activity: MainActivity
) {
    suspend fun run(): Map<String, String> {
        // A null session gives an empty map without calling StoreAccess.
        return session?.let { StoreAccess.statuses(activity, it.licenseId) } ?: emptyMap()
    }
}
