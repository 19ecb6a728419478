package com.privomex.pro

/**
 * Adapts MainActivity.startUpdate into a no-argument callback that takes no parameters.
 */
internal class StartUpdateReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.startUpdate()
    }
}
