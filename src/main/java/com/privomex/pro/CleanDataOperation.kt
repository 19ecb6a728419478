/*
 * Clears one container's app data through VirtualAppManager, using the container's package name
 * and user id, and returns a fixed status message.
 */
package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

internal class CleanDataOperation(
    private val activity: MainActivity,
    private val container: VirtualContainer
) : () -> String {
    override fun invoke(): String {
        VirtualAppManager.cleanData(activity, container.packageName, container.userId)
        // This message is reached only if cleanData returns without throwing.
        return "Dados do container limpos."
    }
}
