/*
 * Callback that calls checkForUpdate with two true arguments, where CheckUpdateAction passes one.
 */
package com.privomex.pro

internal class ForceCheckUpdateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.checkForUpdate(true, true)
    }
}
