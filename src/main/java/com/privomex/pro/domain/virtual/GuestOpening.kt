/*
 * Picks a forced screen orientation for a guest package and checks whether two orientation values
 * belong to the same landscape or portrait group, using ActivityInfo constants.
 */
package com.privomex.pro.domain.virtual

import android.content.pm.ActivityInfo

object GuestOpening {
    // Packages opened in portrait; all others open in landscape.
    private val portrait: Set<String> = emptySet()

    /**
     * Because the portrait set is empty, every package gets sensor landscape.
     */
    fun orientation(packageName: String): Int = if (packageName in portrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    /**
     * True only when both values are in the same set. REVERSE_LANDSCAPE against SENSOR_LANDSCAPE
     * gives true, while any value in neither set, such as UNSPECIFIED, always gives false.
     */
    fun sameFamily(requested: Int, forced: Int): Boolean {
        val land = setOf(
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        )
        val port = setOf(
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        )
        return requested in land && forced in land || requested in port && forced in port
    }
}
