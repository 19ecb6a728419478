package com.privomex.pro.ui

import androidx.compose.runtime.MutableState

/** The keypad's per-key printer: appends one key through [append]. */
internal class CharAppendAction(
    private val busy: Boolean,
    private val code: MutableState<String>,
    private val localError: MutableState<String?>,
) : (Char) -> Unit {
    /**
     * busy is fixed at construction, not re-read on each key press.
     */
    override fun invoke(c: Char): Unit = append(busy, code, localError, c)
}
