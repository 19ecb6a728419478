/*
 * Immutable value for one virtual container: its package, user, slot, display name, APK path and
 * state flags.
 */
package com.privomex.pro.domain.virtual

data class VirtualContainer(
    val packageName: String,
    val userId: Int,
    val slot: Int,
    val displayName: String,
    val profile: String?,
    val apkPath: String?,
    val installed: Boolean,
    val running: Boolean,
    val vip: Boolean,
    val unlimited: Boolean
)
