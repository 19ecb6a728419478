package com.privomex.pro.domain.diagnostics

internal class DiagnosticFatalRouter(
    private val record: (Throwable) -> Unit,
    private val previous: ((Thread, Throwable) -> Unit)?
) {
    // Guards against re-entering while a crash on this thread is being handled.
    private val depth = ThreadLocal<Int?>()

    fun onUncaught(thread: Thread, error: Throwable) {
        // A second uncaught error on this thread during handling is neither recorded nor
        // forwarded.
        if ((depth.get() ?: 0) > 0) return
        depth.set(1)
        try {
            // A failing recorder must not stop the previous handler from running.
            runCatching { record(error) }
        } finally {
            try {
                previous?.invoke(thread, error)
            } finally {
                // Reset so later crashes on this thread are handled again.
                depth.set(0)
            }
        }
    }
}
