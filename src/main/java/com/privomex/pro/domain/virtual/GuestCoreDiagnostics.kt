/*
 * Turns guest process lifecycle events from the core bridge into diagnostic records. install keeps
 * the application context and registers this object as the bridge observer, after which each event
 * is routed by kind to a recorder that builds a JSON health object and hands it to
 * GuestDiagnostics.record. Stop requests are not recorded as diagnostics; they are written to
 * GuestStopIntentStore so that a later PROCESS_DIED event for the same guest can be matched and
 * classified as intentional. The private state lookup merges runtime status, lifecycle status and
 * stored runtime context to enrich every record with launch id, stage and context.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.util.Log
import org.json.JSONObject
import top.drararen.blackbox.core.system.GuestProcessBridge
import top.drararen.blackbox.core.system.GuestProcessEvent
import top.drararen.blackbox.core.system.GuestProcessObserver

object GuestCoreDiagnostics : GuestProcessObserver {
    /**
     * Stays null until install runs, and onGuestProcessEvent drops every event while it is null.
     */
    @Volatile
    private var context: Context? = null

    fun install(host: Context) {
        context = host.applicationContext
        GuestProcessBridge.start()
        // The context is assigned before the observer is registered, so any event delivered to
        // this object already finds it set.
        GuestProcessBridge.setObserver(this)
    }

    override fun onGuestProcessEvent(event: GuestProcessEvent) {
        val host = context ?: return
        // Any exception from handling is swallowed and logged with only its class name, so a
        // failing record never propagates back into the bridge callback.
        runCatching { handle(host, event) }.onFailure {
            Log.w("LUX-Diagnostics", "core event ignored: ${it::class.java.simpleName}")
        }
    }

    private fun handle(host: Context, event: GuestProcessEvent) {
        // Kinds not listed here fall through to the else branch and are ignored.
        when (event.kind) {
            GuestProcessEvent.Kind.BRIDGE_LOSS -> recordBridgeLoss()
            GuestProcessEvent.Kind.CREATE_REQUESTED -> recordCreateRequested(host, event)
            GuestProcessEvent.Kind.CREATE_FAILED -> recordCreateFailed(host, event)
            GuestProcessEvent.Kind.CLIENT_ATTACHED -> recordAttached(host, event)
            GuestProcessEvent.Kind.STOP_REQUESTED -> recordStopIntent(host, event)
            GuestProcessEvent.Kind.PROCESS_DIED -> recordDeath(host, event)
            else -> Unit
        }
    }

    private fun recordBridgeLoss() {
        GuestDiagnostics.record(
            JSONObject()
                .put("schema", 1)
                .put("stage", "bridge-loss")
                .put("coverage", "partial")
                .put("source", "core_bridge"),
            code = "GUEST_BRIDGE_LOSS",
            failure = false,
        )
    }

    private fun recordCreateRequested(host: Context, event: GuestProcessEvent) {
        GuestDiagnostics.record(
            guestFor(event, state(host, event), "create-requested", "partial", "core_bridge"),
            code = "GUEST_PROCESS_STARTING",
            failure = false,
        )
    }

    private fun recordCreateFailed(host: Context, event: GuestProcessEvent) {
        GuestDiagnostics.record(
            guestFor(event, state(host, event), "init-failed", "partial", "core_bridge"),
            code = "GUEST_CORE_ATTACH_FAILED",
            failure = true,
        )
    }

    private fun recordAttached(host: Context, event: GuestProcessEvent) {
        val state = state(host, event)
        // Coverage is "full" only when a runtime context was found in the store or synthesized
        // from runtime status.
        val coverage = if (state.context != null) "full" else "partial"
        GuestDiagnostics.record(
            guestFor(event, state, state.stage ?: "client-attached", coverage, "core_bridge"),
            code = "GUEST_PROCESS_ATTACHED",
            failure = false,
        )
    }

    private fun recordStopIntent(host: Context, event: GuestProcessEvent) {
        val guestDir = VirtualContainerStore(host).guestDir(event.packageName, event.userId)
        // The intent is keyed by package, user, instance id and pid, and the reason falls back to
        // "stop" when the event carries none.
        GuestStopIntentStore.record(
            guestDir,
            event.packageName,
            event.userId,
            event.instanceId,
            event.pid,
            event.reason ?: "stop",
        )
    }

    private fun recordDeath(host: Context, event: GuestProcessEvent) {
        val guestDir = VirtualContainerStore(host).guestDir(event.packageName, event.userId)
        val state = state(host, event)
        // True only when a stop intent recorded earlier matches this package, user, instance and
        // pid.
        val intentional = GuestStopIntentStore.matches(
            guestDir,
            event.packageName,
            event.userId,
            event.instanceId,
            event.pid,
        )
        // Look for exit records from up to two minutes before the reported death.
        val exit = GuestExitEvidence.find(
            host,
            state.launchId,
            event.pid,
            900L,
            event.atWallTimeMs - 120_000L,
        )
        // Exit evidence, stop intent and the bridge's own reason are combined into the code,
        // failure flag, coverage and exit reason used below.
        val classification = GuestExitEvidence.classifyObservedDeath(
            evidence = exit,
            stopped = intentional,
            observation = event.reason,
        )
        // For example a runtime stage of "running" with a matching intent gives
        // "running:stop-intent", while no stage and no intent gives "process".
        val stage = buildString {
            append(state.stage ?: "process")
            if (intentional) append(":stop-intent")
        }
        val health = guestFor(
            event,
            state,
            stage,
            classification.coverage,
            if (exit != null) "core_bridge.exit_info" else "core_bridge",
        ).put("exitReason", classification.exitReason)
            .also { object_ ->
                exit?.let {
                    // Exit status and importance are added only when exit evidence was found,
                    // which is also when the source becomes core_bridge.exit_info.
                    object_.put("exitStatus", it.status)
                    object_.put("importance", it.importance)
                }
            }
        // Lifetime comes from the event's born and observed elapsed-realtime times; a trace is
        // attached only when exit evidence exists.
        val guestSnapshot = GuestEvidence.payload(
            metrics = GuestEvidence.guestLifetime(event.pid, event.bornElapsedRealtimeMs, event.atElapsedRealtimeMs),
            trace = exit?.sanitizedTrace,
        )
        GuestDiagnostics.record(
            guest = health,
            code = classification.code,
            failure = classification.failure,
            evidence = guestSnapshot,
        )
    }

    /**
     * Fallback JSON used by guestFor when no runtime context is available.
     */
    private fun baseGuest(
        event: GuestProcessEvent,
        stage: String,
        coverage: String,
        source: String,
    ): JSONObject = JSONObject()
        .put("schema", 1)
        .put("packageName", event.packageName)
        .put("userId", event.userId)
        .put("stage", stage)
        .put("coverage", coverage)
        .put("source", source)
        .also { object_ ->
            event.instanceId?.let { object_.put("instanceId", it) }
            event.processName?.let { object_.put("processName", it) }
            // Non-positive pids are treated as unknown and left out.
            if (event.pid > 0) object_.put("pid", event.pid)
        }

    /**
     * Event instance id, process name and positive pid are put after the context JSON is built, so
     * they overwrite any same keys it produced.
     */
    private fun guestFor(
        event: GuestProcessEvent,
        state: State,
        stage: String,
        coverage: String,
        source: String,
    ): JSONObject = (
        state.context?.toJson(
            stage = stage,
            coverage = coverage,
            source = source,
        ) ?: baseGuest(event, stage, coverage, source)
        ).also { object_ ->
            event.instanceId?.let { object_.put("instanceId", it) }
            event.processName?.let { object_.put("processName", it) }
            if (event.pid > 0) object_.put("pid", event.pid)
            state.launchId?.let { object_.put("launchId", it) }
        }

    private fun state(host: Context, event: GuestProcessEvent): State {
        val guestDir = VirtualContainerStore(host).guestDir(event.packageName, event.userId)
        var runtime = GuestRuntimeStatus.read(host, event.packageName, event.userId)
        val lifecycle = GuestRuntimeStatus.readLifecycle(host, event.packageName, event.userId)
        val candidates = listOfNotNull(lifecycle, runtime)
        // Lifecycle is tried before runtime; when the event pid is not positive the first
        // candidate wins, and when no candidate's pid matches, the original runtime read is kept,
        // e.g. event pid 4321 with lifecycle pid 4000 and runtime pid 4321 selects runtime.
        runtime = candidates.firstOrNull { event.pid <= 0 || it.optInt("pid") == event.pid } ?: runtime
        val current = runtime
        if (current != null) {
            val instance = current.optString("instanceId")
            // A blank or literal "null" instance counts as unknown and keeps the record; only a
            // concrete, different instance id discards it.
            if (event.instanceId != null && instance.isNotBlank() && instance != "null" && instance != event.instanceId) {
                runtime = null
            }
        }
        val launchId = runtime?.optString("launchId")?.takeIf { it.isNotBlank() && it != "null" }
        // The stored context is preferred; a context is synthesized only when runtime status
        // survived the instance check.
        var context = GuestContextStore.find(guestDir, event.instanceId, launchId, event.pid)
        if (context == null && runtime != null) {
            context = GuestRuntimeContext(
                packageName = event.packageName,
                userId = event.userId,
                launchId = launchId,
                instanceId = event.instanceId,
                processName = event.processName,
                pid = event.pid,
                recipe = runtime.optJSONObject("recipe"),
            )
        }
        return State(
            context = context,
            launchId = launchId,
            stage = runtime?.optString("stage")?.takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Lookup result shared by the recorders; every field may be null when no matching status was
     * found.
     */
    private data class State(
        val context: GuestRuntimeContext?,
        val launchId: String?,
        val stage: String?,
    )
}
