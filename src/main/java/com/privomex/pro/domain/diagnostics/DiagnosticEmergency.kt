/*
 * Stores at most one JSON record per crash signature in a size-capped directory and reads those
 * records back. capture cleans the area, code and exception through DiagnosticSanitizer and
 * derives an incident id from the signature. It writes only when no file for that id exists and
 * the directory still has room, using a synced temp file that is renamed into place. pending
 * checks each stored file against its name and schema before returning it, and discard deletes one
 * file by id. All three methods share the directory and the INCIDENT pattern that limits file
 * names.
 */
package com.privomex.pro.domain.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import org.json.JSONObject

internal class DiagnosticEmergency(
    private val directory: File,
    private val launcherVersionCode: Int,
    private val clock: () -> Long = System::currentTimeMillis
) {
    fun capture(area: String, code: String, error: Throwable): Boolean {
        // A rejected area drops the whole capture, while the code always yields some value.
        val safeArea = DiagnosticSanitizer.area(area) ?: return false
        val safeCode = DiagnosticSanitizer.code(code)
        val safeException = DiagnosticSanitizer.exception(error, MAX_FRAMES) ?: return false
        val signature = DiagnosticSanitizer.signature(
            safeArea,
            safeCode,
            safeException,
            null,
            launcherVersionCode
        )
        val incidentId = "sig-" + signature.removePrefix("v1:").take(32)
        // The id must be "sig-" plus exactly 32 lowercase hex characters, so a signature that is
        // too short or has other characters is never written.
        if (!INCIDENT.matches(incidentId)) return false
        val target = File(directory, "$incidentId.json")
        // An existing file for the same signature counts as success, so a repeated crash is
        // written once and keeps its first timestamp.
        if (target.isFile) return true
        val record = JSONObject()
            .put("schema", 1)
            .put("at", clock())
            .put("area", safeArea)
            .put("code", safeCode)
            .put("incidentId", incidentId)
            .put("signature", signature)
            .put("exception", safeException)
            .toString()
        val bytes = record.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_RECORD_BYTES || !withinReserve(bytes.size)) return false
        return createNew(target, bytes)
    }

    fun pending(): List<DiagnosticEmergencyRecord> {
        return buildList {
            validFiles().forEach { file ->
                val json = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() ?: return@forEach
                // The file name must equal the stored incidentId plus ".json", so a renamed copy
                // is skipped; skipped files stay on disk.
                if (json.optInt("schema") != 1 ||
                    file.name != "${json.optString("incidentId")}.json" ||
                    !INCIDENT.matches(json.optString("incidentId"))
                ) return@forEach
                val area = DiagnosticSanitizer.area(json.optString("area")) ?: return@forEach
                val code = DiagnosticSanitizer.code(json.optString("code"))
                // Records whose code cleans to "UNKNOWN" are not returned, though their files stay
                // on disk.
                if (code != "UNKNOWN") {
                    add(DiagnosticEmergencyRecord(
                        json.optString("incidentId"), area, code, json.optJSONObject("exception")
                    ))
                }
            }
        }
    }

    fun discard(incidentId: String): Boolean {
        if (!INCIDENT.matches(incidentId)) return false
        val file = File(directory, "$incidentId.json")
        // A file that is already missing counts as discarded, so a repeated call also returns
        // true.
        return !file.exists() || file.delete()
    }

    private fun withinReserve(extra: Int): Boolean {
        val files = validFiles()
        // At most 8 files and 65,536 bytes, including the new record, are allowed: 62,000 bytes
        // already stored plus a 5,000-byte record gives 67,000, which is rejected.
        if (files.size >= MAX_FILES) return false
        val used = files.sumOf { it.length() }
        return used + extra <= MAX_BYTES
    }

    /**
     * ".tmp-" files never match INCIDENT, so they count toward neither the reserve nor pending;
     * sorting by name orders records by incident id.
     */
    private fun validFiles(): List<File> = (directory.listFiles() ?: emptyArray())
        .filter { it.isFile && INCIDENT.matches(it.name.removeSuffix(".json")) && it.name.endsWith(".json") }
        .sortedBy { it.name }

    // Writes to a synced temp file first, then renames it into place.
    private fun createNew(target: File, bytes: ByteArray): Boolean {
        if (target.isFile) return true
        val parent = target.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false
        val temp = File(parent, ".tmp-${UUID.randomUUID()}")
        return runCatching {
            FileOutputStream(temp).use { stream ->
                stream.write(bytes)
                stream.flush()
                stream.fd.sync()
            }
            // Another writer may have created the target while this one was writing; that still
            // counts as success.
            if (target.isFile) return@runCatching true.also { temp.delete() }
            if (!temp.renameTo(target)) {
                temp.delete()
                // Even if the rename fails, the call succeeds when the target exists by now.
                target.isFile
            } else true
        }.onFailure {
            temp.delete()
        }.getOrDefault(false)
    }

    private companion object {
        const val MAX_FRAMES = 32
        const val MAX_RECORD_BYTES = 8 * 1024
        const val MAX_FILES = 8
        const val MAX_BYTES = 64 * 1024L
        val INCIDENT = Regex("^sig-[0-9a-f]{32}$")
    }
}
