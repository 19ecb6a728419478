package com.privomex.pro

// Routes the storage-permission request to the activity.
fun storagePermissionAction(activity: MainActivity): () -> Unit = activity::requestStoragePermission
