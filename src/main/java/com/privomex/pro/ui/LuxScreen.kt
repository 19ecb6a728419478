package com.privomex.pro.ui

/**
 * Visible only inside this module. Reordering the constants changes their ordinals.
 */
internal enum class LuxScreen { Home, Apps, Activate }
