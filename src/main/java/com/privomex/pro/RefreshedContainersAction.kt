/*
 * Lists the activity's virtual containers and keeps only those whose package LabAppRegistry
 * reports as registered.
 */
package com.privomex.pro

import com.privomex.pro.domain.unitv.LabAppRegistry
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer

internal class RefreshedContainersAction(private val activity: MainActivity) {
    suspend fun run(): List<VirtualContainer> =
        VirtualAppManager.containers(activity).filter {
            LabAppRegistry.contains(activity, it.packageName)
        }
}
