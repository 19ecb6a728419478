/*
 * Per-container callback that passes an "uninstalling" label and an UninstallOperation to
 * MainActivity.operation.
 */
package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

internal class UninstallHandler(private val activity: MainActivity) : (VirtualContainer) -> Unit {
    override fun invoke(container: VirtualContainer) {
        activity.operation("Desinstalando do container…", UninstallOperation(activity, container))
    }
}
