/*
 * Packages the Clear key as a no-argument callback that forwards to clearCode.
 */
package com.privomex.pro.ui

import androidx.compose.runtime.MutableState

/** The `Clear` key: hands off to [clearCode]. */
internal class ClearAction(
    private val busy: Boolean,
    private val code: MutableState<String>,
    private val localError: MutableState<String?>,
) : () -> Unit {
    /**
     * Passes busy as captured at construction, a fixed snapshot.
     */
    override fun invoke(): Unit = clearCode(
        busy,
        code,
        localError,
    )
}
