package com.privomex.pro.ui

/**
 * Reordering the constants changes their ordinals.
 */
enum class LuxScreen { Home, Apps, Activate }
