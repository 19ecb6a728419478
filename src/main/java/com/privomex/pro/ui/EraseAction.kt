package com.privomex.pro.ui

import androidx.compose.runtime.MutableState

/** The `Erase` key: hands off to [eraseDigit]. */
internal class EraseAction(
    private val busy: Boolean,
    private val code: MutableState<String>,
) : () -> Unit {
    /**
     * Unlike clear, erase receives no localError to reset.
     */
    override fun invoke(): Unit = eraseDigit(busy, code)
}
