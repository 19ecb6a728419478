/*
 * Per-container callback that passes a progress label and a CleanDataOperation for that container
 * to MainActivity.operation.
 */
package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

internal class CleanDataHandler(private val activity: MainActivity) : (VirtualContainer) -> Unit {
    override fun invoke(container: VirtualContainer) {
        activity.operation("Limpando dados…", CleanDataOperation(activity, container))
    }
}
