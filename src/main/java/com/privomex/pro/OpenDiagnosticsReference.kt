package com.privomex.pro

/**
 * Adapts MainActivity.openDiagnostics into a no-argument callback that takes no parameters.
 */
internal class OpenDiagnosticsReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.openDiagnostics()
    }
}
