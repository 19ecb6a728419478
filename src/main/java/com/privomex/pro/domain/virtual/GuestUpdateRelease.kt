/*
 * One guest APK's identity and hash as recorded in the update journal.
 */
package com.privomex.pro.domain.virtual

data class GuestUpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkSha256: String,
    val size: Long,
)
