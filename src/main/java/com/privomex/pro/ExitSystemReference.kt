/*
 * Adapts MainActivity.exitSystem into a no-argument callback that takes no parameters.
 */
package com.privomex.pro

internal class ExitSystemReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exitSystem()
    }
}
