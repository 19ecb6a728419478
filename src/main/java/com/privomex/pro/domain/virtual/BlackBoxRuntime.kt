package com.privomex.pro.domain.virtual

import android.content.Context
import top.drararen.blackbox.BlackBoxCore

/** Brings the virtualization engine up in a launcher process: attach from attachBaseContext, create from onCreate. */
object BlackBoxRuntime {
    @Volatile private var host: Context? = null

    fun attach(base: Context) {
        host = base
        BlackBoxCore.get().doAttachBaseContext(base)
    }

    /** Starts what the host process needs: the guest process events turned into diagnostics. */
    fun create() {
        val context = checkNotNull(host) { "BlackBoxRuntime.create before attach" }
        GuestCoreDiagnostics.install(context)
    }
}
