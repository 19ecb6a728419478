package com.privomex.pro

import java.util.concurrent.atomic.AtomicBoolean

// Shows guest-update download progress in the opening status and the update prompt.
fun guestUpdateProgress(activity: MainActivity, done: AtomicBoolean, appLabel: String): (Int) -> Unit = { progress ->
    activity.runOnUiThread {
        // Skips progress posts that reach the UI thread after done is set.
        if (!done.get()) {
            activity.setOpeningStatus("Baixando $appLabel… $progress%", progress)
            // The safe call leaves the prompt null when none is showing.
            activity.guestUpdatePrompt = activity.guestUpdatePrompt?.copy(progress = progress)
        }
    }
}
