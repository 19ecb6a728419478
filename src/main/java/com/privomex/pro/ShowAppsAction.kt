package com.privomex.pro

import com.privomex.pro.ui.LuxScreen

/**
 * Callback that navigates to the Apps screen, then calls refresh.
 */
internal class ShowAppsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigateTo(LuxScreen.Apps)
        activity.refresh()
    }
}
