/*
 * Holds one release's package, version, APK location and size, plus two flags defaulting to false.
 */
package com.privomex.pro.domain.unitv

data class UnitvRelease(
    val name: String,
    val packageName: String,
    val version: String,
    val versionCode: Long,
    val apkUrl: String,
    val fileSize: Long,
    val mandatory: Boolean = false,
    val accessRequired: Boolean = false
)
