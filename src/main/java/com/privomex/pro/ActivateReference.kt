/*
 * Adapts MainActivity.activate into a (String) -> Unit callback that receives the entered code.
 */
package com.privomex.pro

internal class ActivateReference(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(code: String) {
        receiver.activate(code)
    }
}
