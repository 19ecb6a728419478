/*
 * Installs a DiagnosticFatalRouter as the default uncaught-exception handler, chained to the
 * previous handler. This happens only in the process whose name equals the package name.
 */
package com.privomex.pro.domain.diagnostics

object DiagnosticHostCrash {
    @Volatile private var installed = false

    fun install(processName: String?, packageName: String, record: (Throwable) -> Unit) {
        // The unlocked volatile check gives a fast exit, and the check is repeated inside the lock
        // so that concurrent callers install only once.
        if (installed || processName.isNullOrEmpty() || processName != packageName) return
        synchronized(this) {
            if (installed) return
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            val router = DiagnosticFatalRouter(record, previous?.let { handler ->
                { thread: Thread, error: Throwable -> handler.uncaughtException(thread, error) }
            })
            Thread.setDefaultUncaughtExceptionHandler(router::onUncaught)
            installed = true
        }
    }
}
