package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

// Routes the container launch to the activity.
fun launchContainerAction(activity: MainActivity): (VirtualContainer) -> Unit = activity::launchContainer
