package com.privomex.pro

import com.privomex.pro.ui.LuxScreen

/**
 * Callback that navigates to the Activate screen, with no refresh of its own.
 */
internal class ShowActivateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigateTo(LuxScreen.Activate)
    }
}
