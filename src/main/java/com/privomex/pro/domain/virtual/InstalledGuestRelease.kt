/*
 * Version code, version name and APK SHA-256 digest of an installed guest release.
 */
package com.privomex.pro.domain.virtual

data class InstalledGuestRelease(
    val versionCode: Long,
    val versionName: String,
    val apkSha256: String,
)
