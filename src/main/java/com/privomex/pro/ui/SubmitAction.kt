package com.privomex.pro.ui

import androidx.compose.runtime.MutableState

/** The Activate button: hands the code to [submitCode]. */
internal class SubmitAction(
    private val busy: Boolean,
    private val onActivate: (String) -> Unit,
    private val code: MutableState<String>,
    private val localError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // busy is fixed at construction; a changed busy state needs a new instance.
        submitCode(busy, onActivate, code, localError)
    }
}
