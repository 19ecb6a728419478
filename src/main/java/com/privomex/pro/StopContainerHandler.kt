/*
 * Per-container callback that passes a "stopping" label and a StopContainerOperation to
 * MainActivity.operation.
 */
package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

internal class StopContainerHandler(private val activity: MainActivity) : (VirtualContainer) -> Unit {
    override fun invoke(container: VirtualContainer) {
        activity.operation("Parando o container…", StopContainerOperation(activity, container))
    }
}
