/*
 * Reports authorization, treating any exception from the license check as unlicensed.
 */
package com.privomex.pro

import com.privomex.pro.domain.license.LicenseGate

fun isLicensed(activity: MainActivity): Boolean = runCatching { LicenseGate.isAuthorized(activity) }.getOrDefault(false)
