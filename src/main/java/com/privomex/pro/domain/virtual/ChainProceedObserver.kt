/*
 * Xposed hook that times and records only calls its diagnostics helpers accept as a proceed method
 * and as the outermost call, checked with the given indexField; nested calls start no timer and
 * record nothing.
 */
package com.privomex.pro.domain.virtual

import de.robv.android.xposed.XC_MethodHook
import java.lang.reflect.Field

internal class ChainProceedObserver(private val indexField: Field) : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        if (GuestNetworkDiagnostics.isProceedMethod(param) && GuestNetworkDiagnostics.isOutermost(param, indexField)) {
            GuestNetworkDiagnostics.startTiming(GuestNetworkDiagnostics.proceedStarts)
        }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
        if (!GuestNetworkDiagnostics.isProceedMethod(param) || !GuestNetworkDiagnostics.isOutermost(param, indexField)) return
        // Errors while observing are logged and swallowed, so they are not thrown out of the hook.
        runCatching { GuestNetworkDiagnostics.observeProceed(param) }
            .onFailure { GuestNetworkDiagnostics.warn("http observation ignored", it) }
    }
}
