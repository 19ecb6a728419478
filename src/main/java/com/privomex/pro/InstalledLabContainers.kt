package com.privomex.pro

import com.privomex.pro.domain.unitv.LabAppRegistry
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

// Lists only containers whose package is in the lab app registry.
fun installedLabContainers(activity: MainActivity): List<VirtualContainer> = VirtualAppManager.containers(activity).filter { LabAppRegistry.contains(activity, it.packageName) }
