/*
 * Turns raw diagnostic input (strings, JSON payloads and throwables) into bounded, allow-listed
 * JSON, and derives stable identifiers from the result. Each small validator checks one kind of
 * value against a fixed pattern or set. On failure it returns null, or "UNKNOWN" for codes, so
 * builders can drop the field with ?.let. guest, guestDynamics, exception and evidence each build
 * a new JSONObject field by field, copying only values that pass. signature and contextId then
 * hash fields of those rebuilt objects through DiagnosticIds.sha256Hex, and evidence also trims
 * its output to an 8192-byte UTF-8 budget.
 */
package com.privomex.pro.domain.diagnostics

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state: every property is a constant pattern or set, and each function works
 * only on its arguments and the objects it creates.
 */
object DiagnosticSanitizer {
    /**
     * area() trims and lowercases before checking membership, so " OTA " gives "ota" and "network"
     * gives null.
     */
    val areas = setOf("host", "setup", "home", "activation", "store", "ota", "container", "diagnostics")

    fun area(raw: String?): String? {
        val value = raw?.trim()?.lowercase(Locale.ROOT)
        return value?.takeIf { it in areas }
    }

    /**
     * Input is trimmed and uppercased before matching, so " net.timeout " becomes "NET.TIMEOUT". A
     * value that does not start with a letter, or is longer than 64 characters, collapses to
     * "UNKNOWN" instead of null, so callers always get a value.
     */
    fun code(raw: String?): String =
        raw?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.matches(codePattern) } ?: "UNKNOWN"

    /**
     * The maxLength check (default 96) runs before the pattern, and the pattern itself caps length
     * at 128, so the effective limit is the smaller of the two.
     */
    fun identifier(raw: String?, maxLength: Int = 96): String? {
        val value = raw?.trim()
        if (value.isNullOrEmpty() || value.length > maxLength) return null
        return value.takeIf { it.matches(identifierPattern) }
    }

    /**
     * Takes Any? and casts, so a number or boolean from JSON yields null. Unlike identifier, the
     * pattern also admits '$'.
     */
    fun token(raw: Any?, maxLength: Int = 64): String? {
        val value = (raw as? String)?.trim()
        if (value.isNullOrEmpty() || value.length > maxLength) return null
        return value.takeIf { it.matches(tokenPattern) }
    }

    /**
     * Control characters become spaces, whitespace runs collapse to one space and the ends are
     * trimmed. For example "a\tb\n\nc" gives "a b c". Overlong text is cut to maxLength rather
     * than rejected; only an empty result gives null.
     */
    fun text(raw: Any?, maxLength: Int): String? {
        val value = (raw as? String)
            ?.replace(Regex("[\\u0000-\\u001f\\u007f]"), " ")
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
        if (value.isNullOrEmpty()) return null
        return value.take(maxLength)
    }

    /**
     * Requires at least two dot-separated segments of letters, digits or underscores, so "app" is
     * rejected and "com.example" is accepted. The length cap is 128.
     */
    fun packageName(raw: Any?): String? {
        val value = (raw as? String)?.trim()
        return value?.takeIf { it.length <= 128 && it.matches(packagePattern) }
    }

    /**
     * Lowercasing first lets an uppercase hex digest pass and be stored in lowercase. The value
     * must be exactly 64 hex characters.
     */
    fun sha256(raw: Any?): String? {
        val value = (raw as? String)?.trim()?.lowercase(Locale.ROOT)
        return value?.takeIf { it.matches(sha256Pattern) }
    }

    /**
     * Only the canonical 8-4-4-4-12 hyphenated hex form passes; braces or a missing hyphen fail.
     */
    fun uuid(raw: Any?): String? {
        val value = (raw as? String)?.trim()?.lowercase(Locale.ROOT)
        return value?.takeIf { it.matches(uuidPattern) }
    }

    /**
     * Rebuilds the guest description from scratch and silently drops any field that fails its
     * validator. The "schema" key is always present, so the result is returned only when at least
     * one other field survived (length > 1).
     */
    fun guest(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val out = JSONObject().put("schema", 1)
        uuid(raw.opt("instanceId"))?.let { out.put("instanceId", it) }
        // launchId is cast to String first, so a numeric launchId is dropped.
        identifier(raw.opt("launchId") as? String)?.let { out.put("launchId", it) }
        packageName(raw.opt("packageName"))?.let { out.put("packageName", it) }
        token(raw.opt("processName"), 128)?.let { out.put("processName", it) }
        integer(raw.opt("userId"), 0, 99_999)?.let { out.put("userId", it) }
        text(raw.opt("appVersionName"), 64)?.let { out.put("appVersionName", it) }
        integer(raw.opt("appVersionCode"), 0, 2_100_000_000)?.let {
            out.put("appVersionCode", it)
        }
        sha256(raw.opt("apkSha256"))?.let { out.put("apkSha256", it) }
        token(raw.opt("processAbi"), 32)?.let { out.put("processAbi", it) }
        boolValue(raw.opt("process64Bit"))?.let { out.put("process64Bit", it) }
        // The nested recipe is rebuilt by recipe(); if its id, version or origin is invalid, the
        // whole recipe key is left out.
        recipe(raw.opt("recipe") as? JSONObject)?.let { out.put("recipe", it) }
        return out.takeIf { it.length() > 1 }
    }

    /**
     * Unlike guest there is no schema key, so an object with no valid field gives null. exitStatus
     * accepts the whole Int range, but a Long outside it is still rejected by integer().
     */
    fun guestDynamics(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val out = JSONObject()
        integer(raw.opt("pid"), 0, 2_100_000_000)?.let { out.put("pid", it) }
        token(raw.opt("stage"), 64)?.let { out.put("stage", it) }
        token(raw.opt("startupFailureType"), 64)?.let { out.put("startupFailureType", it) }
        integer(raw.opt("startupRetryCount"), 0, 9999)?.let { out.put("startupRetryCount", it) }
        token(raw.opt("exitReason"), 64)?.let { out.put("exitReason", it) }
        integer(raw.opt("exitStatus"), Int.MIN_VALUE, Int.MAX_VALUE)?.let {
            out.put("exitStatus", it)
        }
        integer(raw.opt("importance"), -1000, 10_000)?.let { out.put("importance", it) }
        // Matched case-sensitively after trimming, so "Full" is dropped.
        val coverage = (raw.opt("coverage") as? String)?.trim()
        if (coverage == "full" || coverage == "partial") out.put("coverage", coverage)
        token(raw.opt("source"), 64)?.let { out.put("source", it) }
        return out.takeIf { it.length() > 0 }
    }

    /**
     * Keeps only the exception class name and the class and method of up to maxFrames frames; a
     * negative maxFrames acts as 0. Messages, causes and line numbers are not copied. It returns
     * null when the type name fails classNamePattern.
     */
    fun exception(error: Throwable?, maxFrames: Int = 96): JSONObject? {
        error ?: return null
        val type = safeClassName(error.javaClass.name) ?: return null
        val frames = JSONArray()
        var previous: String? = null
        var count = 0
        for (frame in error.stackTrace) {
            if (count >= maxFrames.coerceAtLeast(0)) break
            val className = safeClassName(frame.className) ?: continue
            val method = safeMethodName(frame.methodName) ?: continue
            val key = "$className#$method"
            // previous is updated only for kept frames. So for the frames A, invalid, A, the
            // invalid one is skipped and the second A still counts as a repeat, giving a single A.
            // Recursion collapses the same way.
            if (key == previous) continue
            frames.put(JSONObject().put("class", className).put("method", method))
            count += 1
            previous = key
        }
        return JSONObject().put("type", type).put("frames", frames)
    }

    /**
     * Hashes area, code, build, selected guest and recipe fields and the first 32 frame keys. It
     * leaves out pid, instanceId and other per-run values, so repeats of one failure map to the
     * same string. The "v1" tag appears in both the hashed text and the output.
     */
    fun signature(area: String, code: String, exception: JSONObject?, guest: JSONObject?, build: Int): String {
        val frames = exception?.optJSONArray("frames")
        val frameKeys = ArrayList<String>()
        if (frames != null) {
            // Only the first 32 frames count, so differences deeper in the stack do not change the
            // signature.
            for (index in 0 until frames.length().coerceAtMost(32)) {
                val frame = frames.optJSONObject(index) ?: continue
                val className = frame.optString("class")
                val method = frame.optString("method")
                if (className.isNotEmpty() && method.isNotEmpty()) {
                    frameKeys.add("$className#$method")
                }
            }
        }
        val recipe = guest?.optJSONObject("recipe")
        val guestKeys = listOf(
            guest?.opt("packageName") as? String,
            (guest?.opt("appVersionCode") as? Number)?.toInt()?.toString(),
            guest?.opt("apkSha256") as? String,
            guest?.opt("processAbi") as? String,
            recipe?.opt("id") as? String,
            (recipe?.opt("version") as? Number)?.toInt()?.toString(),
            recipe?.opt("origin") as? String,
            recipe?.opt("flagsHash") as? String,
        )
        val material = buildString {
            append("v1|")
            append(area)
            append('|')
            append(code)
            append('|')
            append(build)
            append('|')
            // Missing fields become empty slots, which keeps positions fixed. For example, only
            // packageName "com.example" gives "com.example" followed by seven '|' separators for
            // the eight slots.
            append(guestKeys.joinToString("|") { it ?: "" })
            append('|')
            append(frameKeys.joinToString(";"))
        }
        return "v1:" + DiagnosticIds.sha256Hex(material)
    }

    /**
     * Returns "host" when there is no guest. A valid instanceId wins as "guest-<uuid>". Otherwise
     * the result is the first 24 hex characters of a hash over eleven guest and recipe fields.
     */
    fun contextId(guest: JSONObject?): String {
        guest ?: return "host"
        uuid(guest.opt("instanceId"))?.let { return "guest-$it" }
        val recipe = guest.optJSONObject("recipe")
        val material = listOf(
            guest.opt("packageName") as? String,
            guest.opt("processName") as? String,
            (guest.opt("userId") as? Number)?.toInt()?.toString(),
            (guest.opt("appVersionCode") as? Number)?.toInt()?.toString(),
            guest.opt("apkSha256") as? String,
            guest.opt("processAbi") as? String,
            guest.opt("process64Bit")?.toString(),
            recipe?.opt("id") as? String,
            recipe?.opt("version")?.toString(),
            recipe?.opt("origin") as? String,
            recipe?.opt("flagsHash") as? String,
        ).joinToString("|") { it ?: "" }
        // Stripping the separators shows whether every field was absent. Ten pipes alone would
        // otherwise hash to one fixed id for all such guests, so this case gets "guest-unknown"
        // instead.
        if (material.replace("|", "").isEmpty()) return "guest-unknown"
        return "guest-" + DiagnosticIds.sha256Hex(material).take(24)
    }

    /**
     * Prefers the caller's id when it passes identifier (at most 96 characters), then the guest's
     * instanceId as a UUID, otherwise null.
     */
    fun incidentId(raw: String?, guest: JSONObject?): String? =
        identifier(raw) ?: uuid(guest?.opt("instanceId"))

    /**
     * First character must be an uppercase letter; 1 to 64 characters in total.
     */
    private val codePattern = Regex("^[A-Z][A-Z0-9_.-]{0,63}$")
    private val identifierPattern = Regex("^[A-Za-z0-9_.:-]{1,128}$")
    private val tokenPattern = Regex("^[A-Za-z0-9_.:$-]{1,128}$")
    private val packagePattern = Regex("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+$")
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    private val uuidPattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * The class pattern allows dots and '$' for nested classes up to 160 characters; the method
     * pattern allows '<' and '>' so names such as <init> pass.
     */
    private val classNamePattern = Regex("^[A-Za-z_$][A-Za-z0-9_$.]{0,159}$")
    private val methodNamePattern = Regex("^[A-Za-z_$<>][A-Za-z0-9_$<>]{0,127}$")

    /**
     * maxFrames is clamped to 0..48 before trace() runs. The result is null when neither metrics
     * nor trace survived; otherwise fitEvidence enforces the byte budget.
     */
    fun evidence(raw: JSONObject?, maxFrames: Int = 48): JSONObject? {
        raw ?: return null
        val out = JSONObject()
        metrics(raw.optJSONObject("metrics"))?.let { out.put("metrics", it) }
        trace(raw.optJSONObject("trace"), maxFrames.coerceIn(0, 48))
            ?.let { out.put("trace", it) }
        if (out.length() == 0) return null
        return fitEvidence(out)
    }

    // Drops trace detail, last entries first, until the evidence fits the byte budget.
    private fun fitEvidence(out: JSONObject): JSONObject? {
        // Size is measured by serializing the whole object, and each trimming step below measures
        // it again, so the cost grows with the number of entries removed.
        if (out.utf8Size() <= MAX_EVIDENCE_BYTES) return out
        val trace = out.optJSONObject("trace") ?: return null
        // The flags are set before trimming, so these extra keys count toward the budget. Without
        // a trace there is nothing to trim and the result is null.
        trace.put("truncated", true)
        trace.put("coverage", "partial")

        val nativeFrames = trace.optJSONArray("nativeFrames")
        // Native frames go first, dropped from the end, before any Java thread frames are touched.
        while (nativeFrames != null && nativeFrames.length() > 0 && out.utf8Size() > MAX_EVIDENCE_BYTES) {
            nativeFrames.remove(nativeFrames.length() - 1)
        }
        if (nativeFrames != null && nativeFrames.length() == 0) trace.remove("nativeFrames")

        val threads = trace.optJSONArray("threads")
        if (threads != null) {
            // Threads are walked from last to first, and each one's frames are emptied from the
            // end before moving to an earlier thread. This way the first thread keeps its frames
            // longest.
            for (index in threads.length() - 1 downTo 0) {
                if (out.utf8Size() <= MAX_EVIDENCE_BYTES) break
                val thread = threads.optJSONObject(index)
                val frames = thread?.optJSONArray("frames")
                while (frames != null && frames.length() > 0 && out.utf8Size() > MAX_EVIDENCE_BYTES) {
                    frames.remove(frames.length() - 1)
                }
                if (thread != null && frames != null && frames.length() == 0) thread.remove("frames")
            }
            // If emptying frames was not enough, whole threads (which still carry role and state)
            // are removed from the end.
            while (threads.length() > 0 && out.utf8Size() > MAX_EVIDENCE_BYTES) {
                threads.remove(threads.length() - 1)
            }
            if (threads.length() == 0) trace.remove("threads")
        }
        if (out.utf8Size() <= MAX_EVIDENCE_BYTES) return out

        // Fallback that keeps only the trace header fields: source, format, available, parsed,
        // truncated and coverage.
        trace.remove("threads")
        trace.remove("nativeFrames")
        if (out.utf8Size() <= MAX_EVIDENCE_BYTES) return out

        // Last resort drops the trace entirely. Metrics are returned alone if they fit; otherwise
        // the result is null.
        out.remove("trace")
        return out.takeIf { it.length() > 0 && it.utf8Size() <= MAX_EVIDENCE_BYTES }
    }

    /**
     * Counts bytes of the compact JSON text in UTF-8, so each non-ASCII character counts as 2 to 4
     * bytes.
     */
    private fun JSONObject.utf8Size() = toString().toByteArray(Charsets.UTF_8).size

    /**
     * An unknown source discards the whole metrics object. The per-process memory fields are
     * skipped for "device". trimLevel is kept only for host_process and only for listed values, so
     * 30 is rejected even though it lies within 5..80.
     */
    private fun metrics(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val source = raw.optString("source")
        if (source !in metricSources) return null
        val out = JSONObject().put("source", source)
        integer(raw.opt("pid"), 0, 2_100_000_000)?.let { out.put("pid", it) }
        // Millisecond times are kept as Long because they can exceed Int; the cap is 4e12.
        longValue(raw.opt("elapsedRealtimeMs"), 0, 4_000_000_000_000L)?.let {
            out.put("elapsedRealtimeMs", it)
        }
        longValue(raw.opt("durationMs"), 0, 4_000_000_000_000L)?.let { out.put("durationMs", it) }
        if (source != "device") {
            integer(raw.opt("heapUsedKiB"), 0, 1_073_741_824)?.let { out.put("heapUsedKiB", it) }
            integer(raw.opt("heapMaxKiB"), 0, 1_073_741_824)?.let { out.put("heapMaxKiB", it) }
            integer(raw.opt("rssKiB"), 0, 1_073_741_824)?.let { out.put("rssKiB", it) }
            integer(raw.opt("pssKiB"), 0, 1_073_741_824)?.let { out.put("pssKiB", it) }
        }
        integer(raw.opt("availableMemoryKiB"), 0, 1_073_741_824)?.let {
            out.put("availableMemoryKiB", it)
        }
        integer(raw.opt("availableStorageMiB"), 0, 33_554_432)?.let {
            out.put("availableStorageMiB", it)
        }
        boolValue(raw.opt("lowMemory"))?.let { out.put("lowMemory", it) }
        if (source == "host_process") {
            integer(raw.opt("trimLevel"), 5, 80)?.takeIf { it in trimLevels }?.let {
                out.put("trimLevel", it)
            }
        }
        return out
    }

    /**
     * Returns null unless source, format, boolean available and parsed, and coverage full or
     * partial are all valid. Output is limited to 8 threads, 16 frames per thread, maxFrames
     * frames across all threads and 32 native frames. Any cut sets truncated and forces coverage
     * to "partial".
     */
    private fun trace(raw: JSONObject?, maxFrames: Int): JSONObject? {
        raw ?: return null
        val source = raw.optString("source")
        val format = raw.optString("format")
        if (source !in traceSources || format !in traceFormats) return null
        val available = boolValue(raw.opt("available")) ?: return null
        val parsed = boolValue(raw.opt("parsed")) ?: return null
        val sourceTruncated = boolValue(raw.opt("truncated")) ?: false
        val sourceCoverage = raw.optString("coverage")
        if (sourceCoverage != "full" && sourceCoverage != "partial") return null
        // maxFrames 0 marks the trace truncated even when the source has no frames.
        var truncated = sourceTruncated || maxFrames == 0
        var remainingFrames = maxFrames
        val threads = JSONArray()
        raw.optJSONArray("threads")?.let { sourceThreads ->
            if (sourceThreads.length() > 8) truncated = true
            val threadLimit = sourceThreads.length().coerceAtMost(8)
            for (index in 0 until threadLimit) {
                val thread = sourceThreads.optJSONObject(index) ?: continue
                val role = thread.optString("role")
                // The 8-thread limit applies to source positions, so a thread skipped for an
                // unknown role still uses up one of the 8 slots.
                if (role !in threadRoles) continue
                val safeThread = JSONObject().put("role", role)
                val state = thread.optString("state")
                if (state in threadStates) safeThread.put("state", state)
                val frames = JSONArray()
                thread.optJSONArray("frames")?.let { sourceFrames ->
                    var frameCount = 0
                    for (frameIndex in 0 until sourceFrames.length()) {
                        // remainingFrames is shared across threads. With maxFrames 20, the first
                        // thread keeps 16 frames, the second keeps 4, and later threads keep none
                        // and set truncated.
                        if (frameCount >= 16 || remainingFrames <= 0) {
                            truncated = true
                            break
                        }
                        val safeFrame = frame(sourceFrames.optJSONObject(frameIndex)) ?: continue
                        frames.put(safeFrame)
                        frameCount += 1
                        remainingFrames -= 1
                    }
                    // Compares against the kept count, so frames dropped as invalid also mark the
                    // trace truncated. For example, 5 source frames with 1 invalid gives 4 kept, 4
                    // < 5, so truncated is set.
                    if (sourceFrames.length() > frameCount) truncated = true
                }
                // A thread with no valid frames is still recorded with its role and, if valid, its
                // state.
                if (frames.length() > 0) safeThread.put("frames", frames)
                threads.put(safeThread)
            }
        }
        val nativeFrames = JSONArray()
        raw.optJSONArray("nativeFrames")?.let { sourceFrames ->
            if (sourceFrames.length() > 32) truncated = true
            val nativeLimit = sourceFrames.length().coerceAtMost(32)
            for (index in 0 until nativeLimit) {
                nativeFrame(sourceFrames.optJSONObject(index))?.let(nativeFrames::put)
            }
        }
        val coverage = if (truncated) "partial" else sourceCoverage
        val out = JSONObject()
            .put("source", source)
            .put("format", format)
            .put("available", available)
            .put("parsed", parsed)
            .put("truncated", truncated)
            .put("coverage", coverage)
        if (threads.length() > 0) out.put("threads", threads)
        if (nativeFrames.length() > 0) out.put("nativeFrames", nativeFrames)
        return out
    }

    /**
     * Both class and method must pass their patterns, otherwise the frame is dropped.
     */
    private fun frame(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val className = safeClassName(raw.optString("class")) ?: return null
        val method = safeMethodName(raw.optString("method")) ?: return null
        return JSONObject().put("class", className).put("method", method)
    }

    /**
     * The module is reduced to its last path segment across '/' or '\', so "/system/lib64/libc.so"
     * gives "libc.so". The offset is lowercased and stripped of "0x", then must be 1 to 16 hex
     * digits. buildId is optional.
     */
    private fun nativeFrame(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val module = moduleBasename(raw.optString("module")) ?: return null
        val offset = relativeOffset(raw.optString("offset")) ?: return null
        val out = JSONObject().put("module", module).put("offset", offset)
        raw.optString("buildId").trim().lowercase(Locale.ROOT)
            .takeIf { it.matches(buildIdPattern) }
            ?.let { out.put("buildId", it) }
        return out
    }

    /**
     * id, a version of at least 1 and a listed origin are required. Only the listed flag names
     * with boolean values are copied. A name that is missing or empty is stored as
     * JSONObject.NULL, so the key is always present.
     */
    private fun recipe(raw: JSONObject?): JSONObject? {
        raw ?: return null
        val id = identifier(raw.opt("id") as? String) ?: return null
        val version = integer(raw.opt("version"), 1, Int.MAX_VALUE) ?: return null
        val origin = (raw.opt("origin") as? String)?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it in recipeOrigins } ?: return null
        val flags = JSONObject()
        val rawFlags = raw.opt("flags") as? JSONObject
        if (rawFlags != null) {
            for (name in flagNames) {
                boolValue(rawFlags.opt(name))?.let { flags.put(name, it) }
            }
        }
        // A valid supplied flagsHash is kept; otherwise the hash is computed from the JSON text of
        // the rebuilt flags object.
        val flagsHash = sha256(raw.opt("flagsHash")) ?: DiagnosticIds.sha256Hex(flags.toString())
        return JSONObject()
            .put("id", id)
            .put("name", text(raw.opt("name"), 64) ?: JSONObject.NULL)
            .put("version", version)
            .put("origin", origin)
            .put("flagsHash", flagsHash)
            .put("flags", flags)
    }

    private fun safeClassName(value: String?): String? =
        value?.trim()?.takeIf { it.matches(classNamePattern) }

    private fun safeMethodName(value: String?): String? =
        value?.trim()?.takeIf { it.matches(methodNamePattern) }

    private fun moduleBasename(value: String?): String? =
        value?.trim()?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.takeIf { it.matches(modulePattern) }

    private fun relativeOffset(value: String?): String? =
        value?.trim()?.lowercase(Locale.ROOT)?.removePrefix("0x")
            ?.takeIf { it.matches(offsetPattern) }

    /**
     * A Long outside the Int range is rejected, while other Number types are truncated by toInt(),
     * so 3.7 becomes 3. Strings such as "5" are rejected.
     */
    private fun integer(value: Any?, min: Int, max: Int): Int? {
        val number = when (value) {
            is Int -> value
            is Long -> value.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: return null
            is Number -> value.toInt()
            else -> return null
        }
        return number.takeIf { it in min..max }
    }

    /**
     * Same rules as integer() but widened to Long; a Double is truncated by toLong().
     */
    private fun longValue(value: Any?, min: Long, max: Long): Long? {
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            is Number -> value.toLong()
            else -> return null
        }
        return number.takeIf { it in min..max }
    }

    /**
     * Only a real Boolean passes; the string "true" gives null.
     */
    private fun boolValue(value: Any?): Boolean? = value as? Boolean

    private val metricSources = setOf(
        "host_process",
        "guest_process",
        "device",
    )
    private val traceSources = setOf(
        "application_exit_info",
        "main_thread_watchdog",
    )
    private val traceFormats = setOf(
        "java_text",
        "native_proto",
        "unavailable",
    )
    private val threadRoles = setOf("main", "binder", "render", "worker", "other")
    private val threadStates = setOf(
        "running",
        "sleeping",
        "disk",
        "stopped",
        "zombie",
        "waiting",
        "native",
        "blocked",
        "unknown",
    )
    private val trimLevels = setOf(5, 10, 15, 20, 40, 60, 80)
    private val modulePattern = Regex("^[A-Za-z0-9_.+-]{1,64}$")
    private val buildIdPattern = Regex("^[0-9a-f]{2,64}$")
    private val offsetPattern = Regex("^[0-9a-f]{1,16}$")
    private val flagNames = listOf(
        "nativeProperties",
        "directSyscalls",
        "ijiamiCompat",
        "filterGuestMaps",
        "isolatePublicMedia",
        "alignGuestApkView",
    )
    /**
     * The budget is compared against utf8Size() of the whole evidence object, metrics included.
     */
    private const val MAX_EVIDENCE_BYTES = 8192

    private val recipeOrigins = setOf("bundled", "remote", "fallback")
}
