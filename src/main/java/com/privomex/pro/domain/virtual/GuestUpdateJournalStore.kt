/*
 * Persists one guest-update journal as versioned JSON in a given directory and decides how to
 * recover from it. write encodes the journal, writes and syncs it to a ".new" temp file, copies
 * the existing journal to ".bak", then renames the temp file over the main file. read tries the
 * main file and then the backup, and returns the first one that decodes and validates.
 * decideRecovery only compares the journal with the install state the caller observed. clear
 * deletes all three files.
 */
package com.privomex.pro.domain.virtual

import java.io.File
import org.json.JSONObject

object GuestUpdateJournalStore {
    private const val FILE = "update-pending.json"
    private const val VERSION = 1

    fun read(directory: File): GuestUpdateJournalState {
        val current = File(directory, FILE)
        val backup = File("${current.path}.bak")
        // Absent is returned only when neither file exists. If files exist but none decode, the
        // result is Unreadable, so a missing journal can be told apart from a damaged one.
        if (!current.isFile && !backup.isFile) return GuestUpdateJournalState.Absent
        return (listOf(current, backup)
            .filter { it.isFile }
            .firstNotNullOfOrNull { candidate ->
                runCatching { decode(JSONObject(candidate.readText(Charsets.UTF_8))) }.getOrNull()
            })
            ?.let(GuestUpdateJournalState::Pending)
            ?: GuestUpdateJournalState.Unreadable
    }

    fun write(directory: File, journal: GuestUpdateJournal) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("Não foi possível preparar a pasta da atualização.")
        val file = File(directory, FILE)
        val temp = File(directory, "$FILE.new")
        val backup = File("${file.path}.bak")
        val bytes = encode(journal).toString().toByteArray(Charsets.UTF_8)
        temp.outputStream().use { output ->
            output.write(bytes)
            output.flush()
            // Syncing the file descriptor puts the bytes on storage before the rename makes them
            // visible under the real name.
            output.fd.sync()
        }
        // The prior journal becomes the backup before it is replaced. A failed copy is ignored, so
        // the backup may be stale or missing.
        if (file.isFile) runCatching { file.copyTo(backup, overwrite = true) }
        if (!temp.renameTo(file)) {
            // Fall back to copying when the rename fails.
            temp.copyTo(file, overwrite = true)
            // On the copy path the temp file must still be removed; if that fails, the write
            // throws.
            if (!temp.delete()) throw IllegalStateException("Não foi possível concluir a gravação do diário de atualização.")
        }
    }

    fun clear(directory: File) {
        val file = File(directory, FILE)
        // Deletion failures are ignored, and the main file is deleted last.
        listOf(File("${file.path}.new"), File("${file.path}.bak"), file).forEach { item ->
            runCatching { item.delete() }
        }
    }

    fun decideRecovery(
        journal: GuestUpdateJournal,
        baseSha256: String?,
        engineInstalled: Boolean,
        metadataOk: Boolean,
        stagedMatchesTarget: Boolean,
        backupMatchesPredecessor: Boolean,
    ): GuestUpdateRecovery {
        val target = journal.target.apkSha256
        val predecessor = journal.predecessor?.apkSha256
        // A null hash never matches anything, so an unknown base counts as neither target nor
        // predecessor.
        val baseIsTarget = baseSha256 != null && baseSha256 == target
        val baseIsPredecessor = baseSha256 != null && predecessor != null && baseSha256 == predecessor
        return when {
            engineInstalled && baseIsTarget && metadataOk -> GuestUpdateRecovery.COMMITTED
            // The base is still the predecessor, and the engine is present or was absent before
            // the update began, so nothing changed.
            predecessor != null && baseIsPredecessor && (engineInstalled || !journal.installedBefore) ->
                GuestUpdateRecovery.ABORTED
            // Example: engine missing, base equals predecessor, installedBefore true. The previous
            // case fails, baseIsPredecessor holds, so the result is ROLLBACK.
            predecessor != null -> if (backupMatchesPredecessor || baseIsPredecessor) GuestUpdateRecovery.ROLLBACK else GuestUpdateRecovery.BLOCKED
            // No predecessor, no base hash and no engine: a fresh install never landed.
            predecessor == null && baseSha256 == null && !engineInstalled -> GuestUpdateRecovery.ABORTED
            predecessor == null && (baseIsTarget || stagedMatchesTarget) -> GuestUpdateRecovery.COMPLETE_FORWARD
            else -> GuestUpdateRecovery.BLOCKED
        }
    }

    private fun encode(journal: GuestUpdateJournal): JSONObject = JSONObject()
        .put("version", VERSION)
        .put("packageName", journal.packageName)
        .put("userId", journal.userId)
        .put("phase", journal.phase.name)
        .put("startedAt", journal.startedAtWallMs)
        .put("attempts", journal.attempts)
        .put("lastError", journal.lastError ?: JSONObject.NULL)
        .put("installedBefore", journal.installedBefore)
        .put("target", encodeRelease(journal.target))
        .put("predecessor", journal.predecessor?.let(::encodeRelease) ?: JSONObject.NULL)

    private fun encodeRelease(release: GuestUpdateRelease) = JSONObject()
        .put("packageName", release.packageName)
        .put("versionCode", release.versionCode)
        .put("versionName", release.versionName)
        .put("apkSha256", release.apkSha256)
        .put("size", release.size)

    private fun decode(root: JSONObject): GuestUpdateJournal {
        require(root.getInt("version") == VERSION) { "Diário de atualização incompatível." }
        val journal = GuestUpdateJournal(
            packageName = root.getString("packageName"),
            userId = root.getInt("userId"),
            target = decodeRelease(root.getJSONObject("target")),
            predecessor = root.optJSONObject("predecessor")?.let(::decodeRelease),
            installedBefore = root.getBoolean("installedBefore"),
            phase = GuestUpdatePhase.valueOf(root.getString("phase")),
            startedAtWallMs = root.getLong("startedAt"),
            attempts = root.getInt("attempts"),
            lastError = root.optString("lastError").takeUnless { it.isBlank() || it == "null" || it == "NULL" },
        )
        // attempts must be at least 1.
        require(journal.packageName.isNotBlank() && journal.userId >= 0 && journal.attempts >= 1) { "Diário de atualização inválido." }
        return journal
    }

    private fun decodeRelease(json: JSONObject): GuestUpdateRelease {
        val release = GuestUpdateRelease(
            packageName = json.getString("packageName"),
            versionCode = json.getLong("versionCode"),
            versionName = json.optString("versionName").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
            apkSha256 = json.getString("apkSha256"),
            size = json.getLong("size"),
        )
        // The hash must be exactly 64 characters and size must be positive.
        require(release.packageName.isNotBlank() && release.apkSha256.length == 64 && release.size > 0) { "APK inválido no diário de atualização." }
        return release
    }
}
