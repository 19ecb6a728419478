package com.privomex.pro.domain.virtual

import android.os.SystemClock
import android.util.Log
import de.robv.android.xposed.XC_MethodHook
import java.lang.reflect.Field
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Inside a guest process: times the hooked DNS lookups, watches the outermost HTTP interceptor-chain
 * calls, falls back to the system resolver when a lookup fails or comes back empty
 * (GuestNetworkPolicy), and records each kind of network event once per process.
 */
internal object GuestNetworkDiagnostics {
    val inSystemLookup = ThreadLocal<Boolean>()
    val proceedStarts = ThreadLocal<ArrayDeque<Long>>()
    val lookupStarts = ThreadLocal<ArrayDeque<Long>>()
    private val recorded = ConcurrentHashMap.newKeySet<String>()

    fun startTiming(starts: ThreadLocal<ArrayDeque<Long>>) {
        (starts.get() ?: ArrayDeque<Long>().also(starts::set)).addLast(SystemClock.elapsedRealtime())
    }

    private fun elapsedMs(starts: ThreadLocal<ArrayDeque<Long>>): Long =
        starts.get()?.removeLastOrNull()?.let { SystemClock.elapsedRealtime() - it } ?: 0L

    /** Resolves through the platform, marked so that the hooked lookup does not observe itself. */
    fun systemLookup(host: String): List<*>? {
        inSystemLookup.set(true)
        return try {
            InetAddress.getAllByName(host).toList()
        } finally {
            inSystemLookup.set(false)
        }
    }

    fun isLookupMethod(param: XC_MethodHook.MethodHookParam): Boolean =
        param.method.name == "lookup" && param.args.size == 1 && param.args[0] is String

    fun isProceedMethod(param: XC_MethodHook.MethodHookParam): Boolean =
        param.method.name == "proceed" && param.args.size == 1

    /** The chain whose index is 0 is the one the app called; inner links are the interceptors' own calls. */
    fun isOutermost(param: XC_MethodHook.MethodHookParam, indexField: Field): Boolean =
        runCatching { indexField.apply { isAccessible = true }.getInt(param.thisObject) == 0 }.getOrDefault(false)

    fun observeLookup(param: XC_MethodHook.MethodHookParam) {
        val rawHost = param.args[0] as String
        val outcome = GuestNetworkPolicy.recoverDns(rawHost, param.throwable, param.result, elapsedMs(lookupStarts), ObserveLookupOutcome)
        val code = when (outcome.event) {
            GuestNetworkPolicy.DnsEvent.NONE -> return
            GuestNetworkPolicy.DnsEvent.SLOW_RESULT -> GuestDiagnostics.GUEST_DNS_RESULT
            GuestNetworkPolicy.DnsEvent.FALLBACK -> GuestDiagnostics.GUEST_DNS_FALLBACK
            GuestNetworkPolicy.DnsEvent.FAILED -> GuestDiagnostics.GUEST_DNS_FAILED
        }
        if (outcome.replacement != null) param.result = outcome.replacement
        record(code, outcome.event == GuestNetworkPolicy.DnsEvent.FAILED, "dns", null, rawHost, outcome.error)
    }

    fun observeProceed(param: XC_MethodHook.MethodHookParam) {
        // Takes the start ChainProceedObserver pushed; HTTP events carry no timing.
        proceedStarts.get()?.removeLastOrNull()
        val status = param.result?.let { response ->
            runCatching { response.javaClass.getMethod("code").invoke(response) as Int }.getOrNull()
        }
        if (GuestNetworkPolicy.planHttp(param.throwable, status) == GuestNetworkPolicy.HttpPlan.NONE) return
        record(GuestDiagnostics.GUEST_NETWORK_FAILED, true, "http", status, null, param.throwable)
    }

    private fun record(code: String, failure: Boolean, stage: String, status: Int?, rawHost: String?, error: Throwable?) {
        if (!recorded.add(GuestNetworkPolicy.eventKey(code, stage, status))) return
        val guest = JSONObject().put("schema", 1).put("stage", stage).put("source", "guest_network")
        GuestNetworkPolicy.sanitizeHost(rawHost)?.let { guest.put("host", it) }
        status?.let { guest.put("httpStatus", it) }
        GuestDiagnostics.record(guest, code, failure, error = error)
    }

    fun warn(message: String, error: Throwable) {
        Log.w("LUX-Network", message, error)
    }
}
