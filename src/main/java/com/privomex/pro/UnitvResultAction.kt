package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

// Routes the UniTV action for a container to the activity.
fun unitvResultAction(activity: MainActivity): (VirtualContainer, String) -> Unit = activity::onUnitv
