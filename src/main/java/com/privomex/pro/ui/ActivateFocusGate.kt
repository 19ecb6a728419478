package com.privomex.pro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * The code field's focus handler, over both flags: focus-gained opens the gate; a
 * lost-focus event after it opened retires it.
 */
internal class ActivateFocusGate(
    private val gateFocused: MutableState<Boolean>,
    private val gateRetired: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        // Retiring needs an earlier focus: a lost-focus event before the gate opened leaves both
        // flags untouched.
        if (focus.isFocused) {
            gateFocused.value = true
        } else if (gateFocused.value) {
            gateRetired.value = true
        }
    }
}
