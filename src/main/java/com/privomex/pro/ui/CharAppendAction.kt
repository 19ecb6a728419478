package com.privomex.pro.ui

import androidx.compose.runtime.MutableState

/** The keypad's per-key printer: appends one key through [appendDigit]. */
internal class CharAppendAction(
    private val busy: Boolean,
    private val code: MutableState<String>,
    private val localError: MutableState<String?>,
) : (Char) -> Unit {
    /**
     * busy is fixed at construction, not re-read on each key press.
     */
    override fun invoke(c: Char): Unit = appendDigit(busy, code, localError, c)
}
