/*
 * Stops one container's app through VirtualAppManager, using its package name and user id, and
 * returns a message built from displayName.
 */
package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

internal class StopContainerOperation(
    private val activity: MainActivity,
    private val container: VirtualContainer
) : () -> String {
    override fun invoke(): String {
        VirtualAppManager.stop(activity, container.packageName, container.userId)
        // Reached only if stop returns without throwing.
        return "${container.displayName} parado."
    }
}
