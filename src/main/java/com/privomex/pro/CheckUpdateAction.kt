/*
 * Callback that calls MainActivity.checkForUpdate with a single true argument.
 */
package com.privomex.pro

internal class CheckUpdateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.checkForUpdate(true)
    }
}
