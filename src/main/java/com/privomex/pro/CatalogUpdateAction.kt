/*
 * Suspending wrapper that calls RemoteStoreCatalog.refresh with the activity and returns its
 * Boolean result.
 */
package com.privomex.pro

import com.privomex.pro.domain.unitv.RemoteStoreCatalog

internal class CatalogUpdateAction(private val activity: MainActivity) {
    suspend fun run(): Boolean = RemoteStoreCatalog.refresh(activity)
}
