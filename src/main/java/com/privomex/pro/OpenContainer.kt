package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

// Launches the app of the chosen virtual container.
fun openContainer(activity: MainActivity, container: VirtualContainer): Boolean = VirtualAppManager.launch(activity, container.packageName, container.userId)
