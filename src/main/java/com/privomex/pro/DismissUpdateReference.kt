/*
 * Adapts MainActivity.dismissUpdate into a no-argument callback for the update prompt.
 */
package com.privomex.pro

internal class DismissUpdateReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.dismissUpdate()
    }
}
