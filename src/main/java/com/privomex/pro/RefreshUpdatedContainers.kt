package com.privomex.pro

import com.privomex.pro.domain.unitv.LabAppRegistry
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

// Only containers whose package is in the lab app registry are returned.
suspend fun refreshUpdatedContainers(activity: MainActivity): List<VirtualContainer> {
    // ensureUser runs before refreshRuntimeState, and the containers list is read only after both.
    VirtualAppManager.ensureUser(activity)
    VirtualAppManager.refreshRuntimeState(activity)
    return VirtualAppManager.containers(activity).filter {
        LabAppRegistry.contains(activity, it.packageName)
    }
}
