/*
 * Turns buffered diagnostic events, failure patterns and incidents into one UTF-8 JSON report plus
 * its SHA-256 hex digest. build calls buildOnce, which first walks the events to assemble
 * per-event entries and a table of host and guest contexts. It then copies capped lists of
 * patterns and incidents, and finally writes a capture summary whose coverage reflects any
 * truncation found along the way. One stack-frame budget is spent in that order (exception frames,
 * then evidence traces, then pattern frames), so early events can starve later parts. If the first
 * result is over the byte limit, build rebuilds it with pattern frames dropped.
 */
package com.privomex.pro.domain.diagnostics

import org.json.JSONArray
import org.json.JSONObject

internal object DiagnosticPayloadBuilder {
    // Shared across all events, patterns and evidence traces of one payload.
    private const val TOTAL_FRAME_BUDGET = 96

    fun build(
        reportId: String,
        installationId: String,
        startedAt: Long,
        endedAt: Long,
        device: DiagnosticDeviceInfo,
        launcher: DiagnosticLauncherInfo,
        events: List<JSONObject>,
        patterns: JSONObject,
        incidents: JSONObject,
        partial: Boolean,
        truncated: Boolean,
        lostEvents: Int,
        occurrenceCount: Int,
        maxBytes: Long,
        maxPatterns: Int,
        maxContexts: Int,
        schemaVersion: Int = 1
    ): PayloadBuildResult {
        val includePatternFrames = true
        // The first attempt keeps pattern frames, and only its encoded byte length is compared
        // with maxBytes.
        var result = buildOnce(
            reportId, installationId, startedAt, endedAt, device, launcher, events,
            patterns, incidents, includePatternFrames, partial, truncated, lostEvents,
            occurrenceCount, maxPatterns, maxContexts, schemaVersion
        )
        if (result.bytes.size.toLong() <= maxBytes) return result
        // Too large: rebuild without pattern frames.
        result = buildOnce(
            reportId, installationId, startedAt, endedAt, device, launcher, events,
            patterns, incidents, false, partial, truncated, lostEvents,
            occurrenceCount, maxPatterns, maxContexts, schemaVersion
        )
        return result
    }

    /**
     * Produces one complete payload; the truncated parameter is shadowed by a local so that
     * context overflow or evidence trimming can mark the result partial.
     */
    private fun buildOnce(
        reportId: String,
        installationId: String,
        startedAt: Long,
        endedAt: Long,
        device: DiagnosticDeviceInfo,
        launcher: DiagnosticLauncherInfo,
        events: List<JSONObject>,
        patterns: JSONObject,
        incidents: JSONObject,
        includePatternFrames: Boolean,
        partial: Boolean,
        truncated: Boolean,
        lostEvents: Int,
        occurrenceCount: Int,
        maxPatterns: Int,
        maxContexts: Int,
        schemaVersion: Int
    ): PayloadBuildResult {
        var truncated = truncated
        // Insertion-ordered, so the host context is always written first and guests follow in the
        // order they were first seen.
        val contextMap = linkedMapOf<String, JSONObject>()
        contextMap["host"] = hostContext(launcher)
        val eventArray = JSONArray()
        val areaList = linkedSetOf<String>()
        var frameBudget = TOTAL_FRAME_BUDGET
        for (eventValue in events) {
            val event = eventValue
            val area = event.optString("area")
            val guest = event.optJSONObject("guest")
            var contextId = DiagnosticSanitizer.contextId(guest)
            // A new guest context is only added while fewer than maxContexts entries exist, host
            // included. With maxContexts 3, the first two distinct guests get their own context,
            // and events of a third are attributed to the host with truncated set.
            if (guest != null && contextId != "host" && !contextMap.containsKey(contextId)) {
                if (contextMap.size >= maxContexts) {
                    contextId = "host"
                    truncated = true
                } else {
                    contextMap[contextId] = guestContext(contextId, guest, launcher)
                }
            }
            // Events with no guest object always belong to the host, whatever id the sanitizer
            // returned.
            if (guest == null) contextId = "host"
            val entry = JSONObject()
                .put("seq", event.optInt("seq"))
                .put("at", event.optLong("at"))
                .put("area", area)
                .put("contextId", contextId)
                .put("kind", event.optString("kind", "operation"))
                .put("code", event.optString("code", "UNKNOWN"))
                .put("failure", event.optBoolean("failure", false))
                .put("generation", event.optInt("generation", 1))
            // An empty incidentId is treated as absent and the key is left out.
            val incidentId = event.optString("incidentId").takeIf { it.isNotEmpty() }
            if (incidentId != null) entry.put("incidentId", incidentId)
            // Process and startup fields are only copied for guest events, and each copy skips
            // keys that are missing or JSON null.
            if (guest != null) {
                copyInt(guest, entry, "userId")
                copyInt(event, entry, "pid")
                copyToken(event, entry, "stage")
                copyToken(event, entry, "startupFailureType")
                copyInt(event, entry, "startupRetryCount")
                copyToken(event, entry, "exitReason")
                copyInt(event, entry, "exitStatus")
                copyInt(event, entry, "importance")
                // Any coverage value other than these two literals is dropped.
                val coverage = event.optString("coverage").takeIf { it == "full" || it == "partial" }
                if (coverage != null) entry.put("coverage", coverage)
                copyToken(event, entry, "source")
            }
            val throwable = event.optJSONObject("exception")
            if (throwable != null) {
                val exceptionJson = JSONObject().put("type", throwable.optString("type"))
                val frames = JSONArray()
                val throwableFrames = throwable.optJSONArray("frames")
                if (throwableFrames != null) {
                    // Frames lacking a class or method name are skipped without spending budget.
                    for (i in 0 until throwableFrames.length()) {
                        if (frameBudget <= 0) break
                        val frame = throwableFrames.optJSONObject(i) ?: continue
                        val className = frame.optString("class")
                        val methodName = frame.optString("method")
                        if (className.isEmpty() || methodName.isEmpty()) continue
                        frames.put(JSONObject().put("class", className).put("method", methodName))
                        frameBudget -= 1
                    }
                }
                exceptionJson.put("frames", frames)
                entry.put("exception", exceptionJson)
            }
            // Evidence is only copied from schema version 2 on. copyEvidence returns the budget
            // left after its trace frames, and a trace it had to cut marks the whole payload
            // truncated.
            if (schemaVersion >= 2) {
                frameBudget = copyEvidence(
                    event.optJSONObject("evidence"), entry, frameBudget
                )
                val evidenceOut = entry.optJSONObject("evidence")
                if (evidenceOut?.optJSONObject("trace")?.optBoolean("truncated") == true) truncated = true
            }
            eventArray.put(entry)
            // Only areas known to DiagnosticSanitizer.areas are listed, each once, in first-seen
            // order.
            if (area in DiagnosticSanitizer.areas) areaList += area
        }
        val patternArray = JSONArray()
        var patternsWritten = 0
        run forPatterns@{
            // Returning to the forPatterns label stops the whole iteration once maxPatterns items
            // are written; an entry that is not an object is skipped and not counted.
            patterns.keys().forEach { signature ->
                if (patternsWritten >= maxPatterns) return@forPatterns
                val pattern = patterns.optJSONObject(signature) ?: return@forEach
                val item = JSONObject()
                    .put("signature", signature)
                    .put("area", pattern.optString("area", "host"))
                    .put("code", pattern.optString("code", "UNKNOWN"))
                    .put("count", pattern.optInt("count", 1))
                    .put("occurrences", pattern.optInt("occurrences", 1))
                val itemFrames = JSONArray()
                // Pattern frames draw on whatever budget the events left, so they may be empty
                // even when included.
                if (includePatternFrames) {
                    val frames = pattern.optJSONArray("frames")
                    if (frames != null) {
                        for (i in 0 until frames.length()) {
                            if (frameBudget <= 0) break
                            val frame = frames.optJSONObject(i) ?: continue
                            val className = frame.optString("class")
                            val methodName = frame.optString("method")
                            if (className.isEmpty() || methodName.isEmpty()) continue
                            itemFrames.put(JSONObject().put("class", className).put("method", methodName))
                            frameBudget -= 1
                        }
                    }
                }
                item.put("frames", itemFrames)
                patternArray.put(item)
                patternsWritten += 1
            }
        }
        val incidentArray = JSONArray()
        var incidentsWritten = 0
        // Incidents share the maxPatterns cap; after it is reached the remaining keys are still
        // visited but none is written.
        incidents.keys().forEach { id ->
            if (incidentsWritten >= maxPatterns) return@forEach
            val incident = incidents.optJSONObject(id) ?: return@forEach
            val item = JSONObject()
                .put("id", id)
                .put("area", incident.optString("area", "host"))
                .put("code", incident.optString("code", "UNKNOWN"))
                .put("signature", incident.optString("signature", "v1:unknown"))
                .put("occurrences", incident.optInt("occurrences", 1))
                .put("firstSeq", incident.optInt("firstSeq", 1))
                .put("lastSeq", incident.optInt("lastSeq", 1))
                .put("codes", incident.optJSONArray("codes") ?: JSONArray())
                .put("contextIds", incident.optJSONArray("contextIds") ?: JSONArray())
            copyToken(incident, item, "exitReason"); copyInt(incident, item, "exitStatus")
            copyToken(incident, item, "stage")
            incidentArray.put(item)
            incidentsWritten += 1
        }
        // Coverage is partial if the caller reported partial data or lost events, or if any
        // truncation happened in this build.
        val coverage = if (partial || truncated || lostEvents > 0) "partial" else "full"
        val capture = JSONObject()
            .put("coverage", coverage)
            .put("truncated", truncated)
            .put("failurePatternCount", patternArray.length())
            .put("occurrenceCount", occurrenceCount)
            .put("lostEvents", lostEvents)
            .put("eventCount", eventArray.length())
            .put("areaList", JSONArray(areaList.toList()))
        val contexts = JSONArray()
        contextMap.values.forEach { contexts.put(it) }
        // Only an exact value of 2 is written as schema version 2; any other value, including 3,
        // is written as 1, even though evidence copying is enabled for it.
        val payload = JSONObject()
            .put(
                "schemaVersion",
                if (schemaVersion == 2) {
                    2
                } else {
                    1
                }
            )
            .put("signatureVersion", 1)
            .put("reportId", reportId)
            .put("installationId", installationId)
            .put("scope", "lux_global")
            .put("sendMode", "manual")
            .put("startedAt", startedAt)
            .put("endedAt", endedAt)
            .put("capture", capture)
            .put("device", device.toJson())
            .put("contexts", contexts)
            .put("events", eventArray)
            .put("patterns", patternArray)
            .put("incidents", incidentArray)
            .toString()
        // The digest is taken over these exact bytes, the same array whose size build checks
        // against maxBytes.
        val bytes = payload.toByteArray(Charsets.UTF_8)
        return PayloadBuildResult(bytes, DiagnosticIds.sha256Hex(bytes), coverage, truncated, eventArray.length())
    }

    /**
     * Copies metrics and a trace from evidence into event and returns the unspent frame budget.
     * Metrics and the trace are deep-copied by a string round-trip, and the trace's threads are
     * then replaced by trimmed copies holding role, optional state and class/method frames. When
     * the budget reaches zero the current thread stops and the trace is marked truncated with
     * partial coverage. With budget 3 and two threads of two frames each, the first keeps 2, the
     * second keeps 1, and the trace is truncated.
     */
    private fun copyEvidence(evidence: JSONObject?, event: JSONObject, budget: Int): Int {
        if (evidence == null) return budget
        var remainingFrames = budget
        val evidenceOut = JSONObject()
        evidence.optJSONObject("metrics")?.let { metrics ->
            evidenceOut.put("metrics", JSONObject(metrics.toString()))
        }
        evidence.optJSONObject("trace")?.let { trace ->
            val threadsOut = JSONArray()
            var truncatedFrames = false
            val threads = trace.optJSONArray("threads")
            if (threads != null) {
                for (threadIndex in 0 until threads.length()) {
                    val thread = threads.optJSONObject(threadIndex) ?: continue
                    val threadOut = JSONObject().put("role", thread.optString("role"))
                    if (thread.has("state")) {
                        threadOut.put("state", thread.optString("state"))
                    }
                    val framesOut = JSONArray()
                    val frames = thread.optJSONArray("frames")
                    if (frames != null) {
                        for (frameIndex in 0 until frames.length()) {
                            if (remainingFrames <= 0) {
                                truncatedFrames = true
                                break
                            }
                            val frame = frames.optJSONObject(frameIndex) ?: continue
                            framesOut.put(
                                JSONObject()
                                    .put("class", frame.optString("class"))
                                    .put("method", frame.optString("method"))
                            )
                            remainingFrames -= 1
                        }
                    }
                    // A thread left with no frames still appears, just without a frames key.
                    if (framesOut.length() > 0) threadOut.put("frames", framesOut)
                    threadsOut.put(threadOut)
                }
            }
            evidenceOut.put(
                "trace",
                JSONObject(trace.toString()).apply {
                    // The copied trace keeps its other keys; if no threads were produced, the
                    // source threads key is removed rather than kept untrimmed.
                    if (threadsOut.length() > 0) put("threads", threadsOut) else remove("threads")
                    if (truncatedFrames) {
                        put("truncated", true)
                        put("coverage", "partial")
                    }
                }
            )
        }
        // Evidence with neither metrics nor trace adds nothing to the event.
        if (evidenceOut.length() > 0) event.put("evidence", evidenceOut)
        return remainingFrames
    }

    /**
     * The host context raises versionCode to at least 1, so 0 or a negative value is written as 1,
     * and sets guest to an explicit JSON null.
     */
    private fun hostContext(launcher: DiagnosticLauncherInfo): JSONObject =
        JSONObject()
            .put("id", "host")
            .put("role", "host")
            .put("launcherVersionCode", launcher.versionCode.coerceAtLeast(1))
            .put("launcherVersionName", launcher.versionName)
            .put("hostApkAbi", launcher.hostApkAbi)
            .put("guest", JSONObject.NULL)

    /**
     * Carries the same launcher fields as the host context, with a deep copy of the guest object
     * so later changes to the event object do not alter it.
     */
    private fun guestContext(id: String, guest: JSONObject, launcher: DiagnosticLauncherInfo): JSONObject =
        JSONObject()
            .put("id", id)
            .put("role", "guest")
            .put("launcherVersionCode", launcher.versionCode.coerceAtLeast(1))
            .put("launcherVersionName", launcher.versionName)
            .put("hostApkAbi", launcher.hostApkAbi)
            .put("guest", JSONObject(guest.toString()))

    private fun copyInt(source: JSONObject, target: JSONObject, key: String) {
        if (source.has(key) && !source.isNull(key)) target.put(key, source.optInt(key))
    }

    /**
     * Writes the value passed through DiagnosticSanitizer.token with limit max; if that returns
     * null, the key is left out of target.
     */
    private fun copyToken(source: JSONObject, target: JSONObject, key: String, max: Int = 64) {
        if (source.has(key) && !source.isNull(key)) {
            target.put(key, DiagnosticSanitizer.token(source.optString(key), max) ?: return)
        }
    }
}
