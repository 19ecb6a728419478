package com.privomex.pro

/**
 * Adapts MainActivity.openUpdateSettings into a no-argument callback that takes no parameters.
 */
internal class UpdateSettingsReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.openUpdateSettings()
    }
}
