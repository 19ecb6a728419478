/*
 * Builds a progress callback that posts each percentage to the UI thread and updates the
 * activity's download fields.
 */
package com.privomex.pro

import com.privomex.pro.domain.unitv.UnitvRelease
import java.util.concurrent.atomic.AtomicBoolean

// Shows the UniTV download progress and message.
fun unitvDownloadProgress(activity: MainActivity, done: AtomicBoolean, release: UnitvRelease): (Int) -> Unit = { progress ->
    activity.runOnUiThread {
        // Once done is set, queued updates that run later change nothing.
        if (!done.get()) {
            activity.downloadProgress = progress
            activity.message = "Baixando ${release.name}… $progress%"
        }
    }
}
