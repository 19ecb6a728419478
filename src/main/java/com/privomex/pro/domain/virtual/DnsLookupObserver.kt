/*
 * Xposed hook that starts a lookup timer before, and records the outcome after, each call the
 * diagnostics helper accepts as a lookup method; observation errors are logged, not thrown.
 */
package com.privomex.pro.domain.virtual

import de.robv.android.xposed.XC_MethodHook

internal class DnsLookupObserver : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        if (!GuestNetworkDiagnostics.isLookupMethod(param)) return
        GuestNetworkDiagnostics.startTiming(GuestNetworkDiagnostics.lookupStarts)
    }

    override fun afterHookedMethod(param: MethodHookParam) {
        if (!GuestNetworkDiagnostics.isLookupMethod(param)) return
        runCatching { GuestNetworkDiagnostics.observeLookup(param) }
            .onFailure { GuestNetworkDiagnostics.warn("dns observation ignored", it) }
    }
}
