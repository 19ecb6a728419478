package com.privomex.pro

import com.privomex.pro.domain.virtual.VirtualContainer

// Routes the store access request for a container to the activity.
fun requestStoreAccessAction(activity: MainActivity): (VirtualContainer) -> Unit = activity::requestStoreAccess
