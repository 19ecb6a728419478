/*
 * Back navigation: restores the last screen on the activity's back stack, or Home when the stack
 * is empty.
 */
package com.privomex.pro

import com.privomex.pro.ui.LuxScreen

internal class GoBackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.apply {
            // removeAt(lastIndex) removes and returns the newest entry, so backStack behaves as a
            // stack.
            screen = if (backStack.isEmpty()) LuxScreen.Home
            else backStack.removeAt(backStack.lastIndex)
            // Clears the old message before refresh.
            message = null
            refresh()
        }
    }
}
