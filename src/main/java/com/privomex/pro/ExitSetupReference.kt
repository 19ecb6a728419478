/*
 * Adapts MainActivity.exitSetup into a no-argument callback that takes no parameters.
 */
package com.privomex.pro

internal class ExitSetupReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exitSetup()
    }
}
