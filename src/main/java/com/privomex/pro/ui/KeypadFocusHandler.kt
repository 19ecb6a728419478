package com.privomex.pro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** The keypad's focus tracker: records whether focus is anywhere within the keypad. */
internal class KeypadFocusHandler(
    private val keypadFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // hasFocus, not isFocused, so focus on any child key still counts.
        keypadFocused.value = it.hasFocus
    }
}
