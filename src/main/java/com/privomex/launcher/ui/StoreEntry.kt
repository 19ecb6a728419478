package com.privomex.launcher.ui

import android.graphics.drawable.Drawable

/**
 * One app as the Store lists it. [requirement] is the early-access status that the panel gave for
 * it (approved, requested, invited, denied, revoked), read by the view as [accessStatus].
 */
class StoreEntry(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val category: String,
    @JvmField val description: String,
    @JvmField val version: String,
    @JvmField val size: String,
    @JvmField val installed: Boolean,
    @JvmField val icon: Drawable?,
    @JvmField val appId: String,
    @JvmField val visibility: String,
    requirement: String?,
) {
    @JvmField val accessStatus: String? = requirement
}
