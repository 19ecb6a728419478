/*
 * Holds one guest app release: package, version code and name, APK SHA-256, signer set and a
 * trusted flag.
 */
package com.privomex.pro.domain.virtual

data class GuestRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkSha256: String,
    val signers: Set<String>,
    val trusted: Boolean,
)
