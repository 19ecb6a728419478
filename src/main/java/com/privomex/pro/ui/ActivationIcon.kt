package com.privomex.pro.ui

/** Glyphs used by the activation screen. */
internal enum class ActivationIcon { LOCK, CLIPBOARD, BACK, MONITOR, SHIELD, KEY, BACKSPACE, CLEAR }
