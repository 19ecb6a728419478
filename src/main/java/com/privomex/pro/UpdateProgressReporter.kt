/*
 * Converts downloaded/total byte counts into a 0–100 percent on the UI thread, skipping updates
 * when total is zero or unknown.
 */
package com.privomex.pro

class UpdateProgressReporter(
    private val activity: MainActivity,
) : (Long, Long) -> Unit {
    override fun invoke(
        downloaded: Long,
        total: Long,
    ) {
        if (total > 0L) {
            activity.runOnUiThread {
                activity.updateProgress = (downloaded * 100 / total).toInt().coerceIn(0, 100)
            }
        }
    }
}
