/*
 * Groups a launcher entry's optional banner and icon with its cache key.
 */
package com.privomex.pro.ui.launcher

import android.graphics.drawable.Drawable

data class LauncherArtwork(
    val key: String,
    val banner: Drawable?,
    val icon: Drawable?
)
