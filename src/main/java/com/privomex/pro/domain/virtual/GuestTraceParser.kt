/*
 * Turns application exit payloads and watchdog stack samples into small JSON trace objects that
 * never carry raw stack text. Java text dumps are scanned line by line into at most 8 threads,
 * with at most 16 frames per thread and 48 frames overall. Native tombstone protobuf bytes are
 * walked field by field into at most 32 native frames. Every kept name must fully match a strict
 * pattern, and anything dropped, overlong or unrecognized sets the truncated flag instead of
 * failing. Each entry point ends in trace, which builds the shared JSON shape; malformed protobuf
 * raises ProtoStop, which nativeProto turns into an unparsed result.
 */
package com.privomex.pro.domain.virtual

import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts raw trace sources into bounded symbolic traces. Stack text is
 * never retained as a string: it is summarized into bounded safe tokens first.
 */
object GuestTraceParser {

    /**
     * Whole-string allow-lists: a class name is 1 to 160 characters, where dots may appear
     * anywhere after the first character.
     */
    private val classPattern = Regex("^[A-Za-z_$][A-Za-z0-9_$.]{0,159}$")
    private val methodPattern = Regex("^[A-Za-z_$<>][A-Za-z0-9_$<>]{0,127}$")
    private val modulePattern = Regex("^[A-Za-z0-9._+-]{1,64}$")
    /**
     * Build ids must be lowercase hex of 2 to 64 digits, so readFrame lowercases them before
     * matching.
     */
    private val buildIdPattern = Regex("^[0-9a-f]{2,64}$")
    private val offsetPattern = Regex("^[0-9a-f]{1,16}$")
    /**
     * Group 1 is a quoted thread name of 1 to 80 characters without quotes; group 2 is the rest of
     * the header, searched by headerState.
     */
    private val threadHeader = Regex("^\"([^\"]{1,80})\"(.*)$")
    private val stateField = Regex("\\bstate=([A-Za-z]+)")
    /**
     * For a header tail like ` prio=5 tid=1 Blocked`, this captures "Blocked", which
     * canonicalState maps to "blocked".
     */
    private val headerState = Regex("\\btid=\\d+\\s+([A-Za-z]+)\\s*$")
    /**
     * Because the class part may contain dots and backtracks, it splits at the last dot before the
     * method: `  at com.x.Foo.bar(Foo.java:3)` gives class "com.x.Foo" and method "bar".
     */
    private val javaFrame = Regex(
        "^\\s+at ([A-Za-z_$][A-Za-z0-9_$.]{0,159})\\.([A-Za-z_$<>][A-Za-z0-9_$<>]{0,127})\\("
    )
    /**
     * Catches "at" lines that javaFrame rejected, so they count as truncation instead of being
     * silently lost.
     */
    private val frameLike = Regex("^\\s+at\\s+")
    /**
     * Native frames inside a text dump, such as `  #00 pc 0001a2b4  ...`, are never kept and only
     * mark the trace truncated.
     */
    private val nativeTextFrame = Regex("^\\s+#\\d+\\s+pc\\s+[0-9a-fA-F]+\\s+")

    /**
     * Callers chain put("available", true) on this result when bytes existed but were deliberately
     * not parsed.
     */
    fun unavailable(truncated: Boolean = false): JSONObject = trace(
        "application_exit_info", "unavailable", false, false, truncated, "partial", emptyList(), emptyList()
    )

    fun fromExitBytes(bytes: ByteArray, truncatedInput: Boolean, reason: String): JSONObject {
        if (bytes.isEmpty()) return unavailable(truncatedInput)
        // A text tombstone is reported as available but keeps format "unavailable" and yields no
        // frames.
        if (looksLikeTextTombstone(bytes)) return unavailable(truncatedInput).put("available", true)
        return when (reason) {
            "native_crash" -> nativeProto(bytes, truncatedInput)
            "anr", "crash", "initialization_failure" ->
                if (looksBinary(bytes)) unavailable(truncatedInput).put("available", true)
                else javaText(String(bytes, Charsets.UTF_8), truncatedInput)
            else -> unavailable(truncatedInput)
        }
    }

    fun watchdog(frames: List<Pair<String, String>>): JSONObject {
        val parsed = ArrayList<JavaFrame>(16)
        var truncated = false
        // Pairs are (class name, method name) in capture order.
        frames.forEach { (className, method) ->
            // Skip the watchdog's own frames and the stack capture call itself
            if (className.startsWith("com.privomex.pro.domain.virtual.GuestMainThreadWatch") ||
                (className == "java.lang.Thread" && method == "getStackTrace")
            ) return@forEach
            val frame = javaFrame(className, method)
            // An invalid name marks truncation, but later valid frames are still kept.
            if (frame == null) truncated = true
            else if (parsed.size < 16) parsed += frame
            else {
                // return@forEach only ends this element, so every remaining pair is still visited
                // and simply keeps the flag set.
                truncated = true
                return@forEach
            }
        }
        // Coverage is always "partial" here, and the single thread gets role "main" with state
        // "unknown".
        return trace(
            "main_thread_watchdog", "java_text", true, parsed.isNotEmpty(), truncated, "partial",
            if (parsed.isEmpty()) emptyList()
            else listOf(ParsedThread("main", "unknown", parsed)),
            emptyList()
        )
    }

    fun javaText(text: String, truncatedInput: Boolean): JSONObject {
        // Text longer than 256 KiB characters is still parsed, only flagged.
        var truncated = truncatedInput || text.length > 256 * 1024
        val threads = ArrayList<ParsedThread>()
        var role = ""
        var state = "unknown"
        var frames = ArrayList<JavaFrame>()
        var inThread = false
        var keptFrames = 0

        // Closes the current thread; a ninth or later thread is dropped, although its frames have
        // already been counted in keptFrames.
        fun flush() {
            if (inThread && role.isNotEmpty()) {
                if (threads.size >= 8) truncated = true
                else threads += ParsedThread(role, state, frames)
            }
        }

        for (line in text.split('\n')) {
            // Overlong lines are skipped entirely, even if they are thread headers.
            if (line.length > 512) { truncated = true; continue }
            val header = threadHeader.find(line.trimEnd())
            if (header != null) {
                flush()
                inThread = true
                role = threadRole(header.groupValues[1])
                // The header state is used first; if none is found, the state starts as "unknown".
                state = canonicalState(headerState.find(header.groupValues[2])?.groupValues?.get(1))
                frames = ArrayList()
                continue
            }
            // A later `state=` field overrides the header state, e.g. `state=S` becomes
            // "sleeping".
            stateField.find(line)?.groupValues?.get(1)?.let { if (inThread) state = canonicalState(it) }
            if (nativeTextFrame.containsMatchIn(line)) { truncated = true; continue }
            val match = javaFrame.find(line)
            // A frame line seen before any thread header fails this test and falls through to
            // frameLike, which marks truncation.
            if (match != null && inThread) {
                if (frames.size >= 16 || keptFrames >= 48) { truncated = true; continue }
                val frame = javaFrame(match.groupValues[1], match.groupValues[2])
                if (frame == null) { truncated = true; continue }
                frames += frame
                keptFrames++
            } else if (frameLike.containsMatchIn(line)) truncated = true
        }
        flush()
        // Example: one thread with two valid frames and no dropped lines gives "full"; any
        // truncation gives "partial".
        val coverage =
            if (inThread && !truncated && threads.any { it.frames.isNotEmpty() }) "full" else "partial"
        return trace(
            "application_exit_info", "java_text", true, inThread, truncated,
            coverage, threads, emptyList()
        )
    }

    fun nativeProto(bytes: ByteArray, truncatedInput: Boolean): JSONObject {
        // Oversized input is never walked; the result is available but unparsed, with format
        // "native_proto".
        if (bytes.size > 256 * 1024) {
            return unavailable(true).put("available", true).put("format", "native_proto")
        }
        var truncated = truncatedInput
        val frames = ArrayList<NativeFrame>()
        return try {
            // Field 16: thread entries of the tombstone message
            walk(bytes, 0, bytes.size) { field, wire, reader ->
                if (field == 16 && wire == 2) readThread(reader.readLengthDelimited(), frames) {
                    truncated = true
                } else reader.skip(wire)
            }
            trace(
                "application_exit_info", "native_proto", true, true, truncated,
                if (truncated || frames.isEmpty()) "partial" else "full",
                emptyList(), frames
            )
        } catch (stop: ProtoStop) {
            trace(
                "application_exit_info", "native_proto", true, false, truncatedInput,
                "partial", emptyList(), emptyList()
            )
        }
    }

    /**
     * Each field-16 entry is a key/value pair; only its value (field 2, the thread message) is
     * walked.
     */
    private fun readThread(entry: ByteArray, frames: MutableList<NativeFrame>, markTruncated: () -> Unit) {
        // Field 2: thread message inside the map entry
        walk(entry, 0, entry.size) { field, wire, reader ->
            if (field == 2 && wire == 2) readBacktrace(reader.readLengthDelimited(), frames, markTruncated)
            else reader.skip(wire)
        }
    }

    /**
     * frames is shared across all threads, so the 32-frame cap is overall; once reached, every
     * further frame only marks truncation.
     */
    private fun readBacktrace(thread: ByteArray, frames: MutableList<NativeFrame>, markTruncated: () -> Unit) {
        // Field 4: backtrace frames; at most 32 frames are kept
        walk(thread, 0, thread.size) { field, wire, reader ->
            if (field == 4 && wire == 2) {
                val bytes = reader.readLengthDelimited()
                val frame = if (frames.size >= 32) null else readFrame(bytes)
                if (frame != null) frames += frame else markTruncated()
            } else reader.skip(wire)
        }
    }

    /**
     * If a field repeats, the last occurrence wins because each assignment overwrites the previous
     * one.
     */
    private fun readFrame(frame: ByteArray): NativeFrame? {
        var module: String? = null
        var pc: Long? = null
        var buildId: String? = null
        // Fields: 1 = relative pc, 6 = file name, 8 = build id
        walk(frame, 0, frame.size) { field, wire, reader ->
            when {
                field == 1 && wire == 0 -> pc = reader.readVarint()
                field == 6 && wire == 2 -> module = String(reader.readLengthDelimited(), Charsets.UTF_8)
                field == 8 && wire == 2 -> buildId = String(reader.readLengthDelimited(), Charsets.UTF_8)
                else -> reader.skip(wire)
            }
        }
        val safeModule = module?.let(::basename) ?: return null
        // The pc is printed as unsigned hex, e.g. 6699 becomes "1a2b", and -1 becomes sixteen "f"
        // digits, which still fits offsetPattern.
        val offset = pc?.toULong()?.toString(16)?.removePrefix("0x") ?: return null
        if (!offset.matches(offsetPattern)) return null
        // An invalid build id is dropped while the frame is kept, unlike a bad module or offset,
        // which drops the whole frame.
        val normalizedBuild = buildId?.trim()?.lowercase()?.takeIf { it.matches(buildIdPattern) }
        return NativeFrame(safeModule, normalizedBuild, offset)
    }

    /** Iterates protobuf fields, passing field number and wire type to [onField]. */
    private fun walk(data: ByteArray, start: Int, end: Int, onField: (Int, Int, Cursor) -> Unit) {
        val cursor = Cursor(data, end, start)
        while (!cursor.exhausted()) {
            val key = cursor.readVarint()
            if (key < 0 || key > Int.MAX_VALUE.toLong()) throw ProtoStop()
            // Example: key bytes 0x82 0x01 decode to 130, giving field 16 and wire type 2.
            val field = (key ushr 3).toInt()
            val wire = (key and 7).toInt()
            if (field <= 0) throw ProtoStop()
            onField(field, wire, cursor)
        }
    }

    /**
     * end is an exclusive bound, and pos advances with every read, so readers nested in walk share
     * position through this object.
     */
    internal class Cursor(private val data: ByteArray, private val end: Int, var pos: Int) {
        fun exhausted(): Boolean = pos >= end

        /**
         * Each byte adds 7 low-order-first bits: 0xAC 0x02 gives 44 + 2*128 = 300. At most 10
         * bytes are read, and a continuation bit on the tenth byte stops parsing.
         */
        fun readVarint(): Long {
            var result = 0L
            for (shift in 0 until 64 step 7) {
                if (pos >= end) throw ProtoStop()
                val byte = data[pos++].toInt()
                result = result or ((byte and 0x7f).toLong() shl shift)
                if ((byte and 0x80) == 0) return result
            }
            throw ProtoStop()
        }

        fun readLengthDelimited(): ByteArray {
            val len = readVarint()
            // Negative lengths from 10-byte varints and lengths past end are both rejected before
            // copying.
            if (len < 0 || len > end - pos) throw ProtoStop()
            return data.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
        }

        fun skip(wire: Int) {
            // Wire types 0, 1, 2 and 5 are skippable; group types and any other value stop
            // parsing.
            when (wire) {
                0 -> readVarint()
                1 -> skipBytes(8)
                2 -> {
                    readLengthDelimited()
                    skipBytes(0)
                }
                5 -> skipBytes(4)
                else -> throw ProtoStop()
            }
        }

        private fun skipBytes(count: Int) {
            if (count < 0 || pos + count > end) throw ProtoStop()
            pos += count
        }
    }

    private class ProtoStop : Exception()

    private fun looksLikeTextTombstone(bytes: ByteArray): Boolean {
        /**
         * Only the first 80 bytes are decoded, after trimming leading whitespace, and are compared
         * with common text tombstone header lines.
         */
        val prefix = String(bytes.copyOfRange(0, minOf(bytes.size, 80)), Charsets.UTF_8).trimStart()
        return prefix.startsWith("***") || prefix.startsWith("Build fingerprint:") ||
            prefix.startsWith("pid:") || prefix.startsWith("Abort message:")
    }

    private fun looksBinary(bytes: ByteArray): Boolean {
        val sample = minOf(bytes.size, 64)
        var odd = 0
        for (i in 0 until sample) {
            val value = bytes[i].toInt() and 0xff
            if (value != 9 && value != 10 && value != 13 && value !in 32..126) odd++
        }
        // Binary means more than a fifth of the sample is outside printable ASCII, tab, LF and CR:
        // 13 odd bytes out of 64 qualifies, while 12 does not. Non-ASCII UTF-8 bytes count as odd.
        return odd * 5 > sample
    }

    internal fun threadRole(name: String): String {
        val value = name.lowercase()
        // Checks run in order, so "RenderThread" gives "render", and a name containing both
        // "binder" and "pool" gives "binder".
        return when {
            value == "main" -> "main"
            value.contains("binder") -> "binder"
            value.contains("render") -> "render"
            value.contains("worker") || value.contains("pool") || value.startsWith("thread-") -> "worker"
            else -> "other"
        }
    }

    /**
     * Matching ignores case, so "TimedWaiting" and "TIMEDWAITING" both become "waiting", while
     * null or unknown text becomes "unknown".
     */
    internal fun canonicalState(raw: String?): String = when (raw?.lowercase()) {
        "r", "runnable", "running" -> "running"
        "s", "sleeping" -> "sleeping"
        "d", "disk" -> "disk"
        "blocked" -> "blocked"
        "waiting", "timedwaiting" -> "waiting"
        "t", "stopped", "suspended" -> "stopped"
        "z", "zombie" -> "zombie"
        "native" -> "native"
        else -> "unknown"
    }

    internal fun basename(path: String): String? {
        // Both separators are stripped: "/system/lib64/libc.so" gives "libc.so". An empty result
        // fails modulePattern because it needs at least one character.
        val name = path.substringAfterLast('/').substringAfterLast('\\')
        return if (name == "." || name == ".." || !name.matches(modulePattern)) null else name
    }

    private fun javaFrame(className: String, method: String): JavaFrame? {
        if (!className.matches(classPattern) || !method.matches(methodPattern) ||
            className.contains('/') || className.contains('\\')
        ) return null
        return JavaFrame(className, method)
    }

    /**
     * The "threads" and "nativeFrames" keys are omitted when their lists are empty, and "buildId"
     * is omitted when null, so consumers must treat these keys as optional.
     */
    private fun trace(
        source: String, format: String, available: Boolean, parsed: Boolean, truncated: Boolean,
        coverage: String, threads: List<ParsedThread>, nativeFrames: List<NativeFrame>
    ): JSONObject = JSONObject()
        .put("source", source).put("format", format).put("available", available)
        .put("parsed", parsed).put("truncated", truncated).put("coverage", coverage).apply {
            if (threads.isNotEmpty()) put("threads", JSONArray().apply {
                threads.forEach { thread ->
                    put(JSONObject().put("role", thread.role).put("state", thread.state).put(
                        "frames",
                        JSONArray().apply {
                            thread.frames.forEach { frame ->
                                put(JSONObject().put("class", frame.className).put("method", frame.method))
                            }
                        }
                    ))
                }
            })
            if (nativeFrames.isNotEmpty()) put("nativeFrames", JSONArray().apply {
                nativeFrames.forEach { frame ->
                    put(JSONObject().put("module", frame.module).put("offset", frame.offset).apply {
                        frame.buildId?.let { put("buildId", it) }
                    })
                }
            })
        }

    private data class JavaFrame(val className: String, val method: String)
    private data class ParsedThread(val role: String, val state: String, val frames: List<JavaFrame>)
    /**
     * module is already a basename, and offset is lowercase hex with no prefix by the time a frame
     * is built.
     */
    internal data class NativeFrame(val module: String, val buildId: String?, val offset: String)
}
