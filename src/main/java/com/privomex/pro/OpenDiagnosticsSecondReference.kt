package com.privomex.pro

/**
 * Same target as OpenDiagnosticsReference; both call openDiagnostics on the activity.
 */
internal class OpenDiagnosticsSecondReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.openDiagnostics()
    }
}
