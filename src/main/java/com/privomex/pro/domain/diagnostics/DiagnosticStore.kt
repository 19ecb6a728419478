/*
 * Keeps a library of diagnostic reports on disk. Each report directory holds a key, an append-only
 * events.jsonl, a manifest of aggregates and a rendered payload, while state.json holds the
 * installation id, a generation counter and the one recording report. Events flow from record into
 * the recording report until it is sealed. authorizeSend then queues it, and
 * beginSend/completeSend pairs, or beginDelete/completeDelete pairs over tombstone files, drive
 * uploads and remote deletions under expiring leases. Most public operations run inside withLock,
 * and the *Locked helpers assume it is held. open must run first, since it recovers interrupted
 * writes, leases and orphan directories.
 */
package com.privomex.pro.domain.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns one root directory. Every time reading goes through clock, and every report key comes from
 * keyGenerator, which must return 32 bytes or no report is created. deleteDeliveredReports removes
 * a report's files once it is sent. manualCapture stops the store from starting a replacement
 * report on its own after one is sealed or deleted.
 */
internal class DiagnosticStore(
    private val root: File,
    private val device: DiagnosticDeviceInfo,
    private val launcher: DiagnosticLauncherInfo,
    private val limits: DiagnosticLimits = DiagnosticLimits(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val keyGenerator: () -> ByteArray = DiagnosticIds::newKey,
    private val deleteDeliveredReports: Boolean = false,
    private val manualCapture: Boolean = false
) {
    // Report directories are named by report id; reportIds lists only those that also hold a
    // manifest.json.
    private val reportsDir = File(root, "reports")
    // Holds one <reportId>.json tombstone per report whose remote copy still has to be deleted.
    private val deletionDir = File(root, "transport/deletions")
    private val stateFile = File(root, "state.json")
    private val lockFile = File(root, "store.lock")
    // Counts records refused by the lock or by a full report. On the next successful append the
    // count is added to the manifest's lostEvents, and it is reset when a new report starts.
    private val dropped = AtomicInteger(0)
    // Source of the random spread that retryDelay adds to the back-off.
    private val jitter = Random()
    // Keeps crash records written outside the lock; importEmergencyLocked moves them into a report
    // during open.
    private val emergency = DiagnosticEmergency(File(root, "emergency"), launcher.versionCode, clock)

    // Last library built under the lock, returned by library() when the lock cannot be had in
    // time.
    @Volatile private var cachedLibrary: DiagnosticLibrary? = null

    // Returns false when the lock times out or any step throws, since withLock turns both into
    // null. The two cleanups run before the lock is taken because they take it themselves through
    // deleteLocal and delete.
    fun open(allowStartCapture: Boolean): Boolean {
        if (deleteDeliveredReports) runCatching { deleteDeliveredLocally() }
        if (allowStartCapture) runCatching { deleteOld(DiagnosticCleanup.SENT_OLDER_THAN_7_DAYS) }
        return withLock(limits.manageLockMs) {
            // Order matters here. Interrupted atomic writes are rolled back before state.json is
            // read. Tombstoned directories are removed before orphan directories get new
            // manifests. The emergency import runs last, so a recording report exists for it to
            // append to.
            root.mkdirs(); reportsDir.mkdirs(); deletionDir.mkdirs()
            recoverBackups(); cleanTemps()
            val state = loadStateOrCreate()
            applyTombstoneDeletions(state)
            recoverReportDirectories(state)
            // Raises the stored generation to the highest manifest generation, so new reports
            // still sort after existing ones in OLDEST_FIRST. E.g. state at 3 and a manifest at 5
            // gives 5, and the next report gets 6.
            val maxGeneration = reportIds().mapNotNull { loadManifest(it)?.optInt("generation") }.maxOrNull() ?: 0
            if (state.optInt("generation", 0) < maxGeneration) state.put("generation", maxGeneration)
            reconcileActive(state, allowStartCapture)
            resetExpiredLeases()
            sealLegacyRecording(state)
            sealRecordingIfContextChanged(state)
            if (allowStartCapture && activeId(state) == null) startNewLocked(state)
            updatePauseState(state)
            saveState(state)
            importEmergencyLocked()
            true
        } == true
    }

    // Hands a host crash to the emergency store without taking the lock, so it can run while a
    // locked operation is stuck; any exception reads as false.
    fun captureHostCrash(error: Throwable): Boolean = runCatching { emergency.capture("host", "HOST_JAVA_CRASH", error) }.getOrDefault(false)

    // Sanitizes all input before taking the lock, which keeps the locked section short. An area
    // the sanitizer rejects ends the call at once, without counting as dropped. Returns false, and
    // bumps the dropped counter, when the lock times out or appendLocked refuses the event.
    fun record(
        areaRaw: String,
        codeRaw: String,
        failure: Boolean,
        guestRaw: JSONObject?,
        incidentRaw: String?,
        error: Throwable?,
        evidenceRaw: JSONObject? = null,
        allowHostMetrics: Boolean = true
    ): Boolean {
        val area = DiagnosticSanitizer.area(areaRaw) ?: return false
        val code = DiagnosticSanitizer.code(codeRaw)
        val guest = DiagnosticSanitizer.guest(guestRaw)
        val dynamics = DiagnosticSanitizer.guestDynamics(guestRaw)
        val incident = DiagnosticSanitizer.incidentId(incidentRaw, guest)
        val exception = DiagnosticSanitizer.exception(error, limits.maxFrames)
        val safeEvidence = sanitizeEvidence(failure, guestRaw, evidenceRaw, allowHostMetrics)
        val recorded = withLock(limits.recordLockMs) {
            appendLocked(area, code, failure, guest, dynamics, incident, exception, safeEvidence)
        } ?: false
        if (!recorded) dropped.incrementAndGet()
        return recorded
    }

    // Caches each library built under the lock. On timeout it returns the cached one, or, before
    // any success, an empty paused library with a busy notice and zero deletions.
    fun library(): DiagnosticLibrary {
        val result = withLock(limits.manageLockMs) { buildLibraryLocked() }
        if (result != null) {
            cachedLibrary = result
            return result
        }
        return cachedLibrary ?: DiagnosticLibrary(emptyList(), true, 0, "Diagnóstico ocupado; tente novamente.")
    }

    // Seals the recording report as complete and starts a new one whatever manualCapture says.
    // Returns false when no report could be started, for instance when the library is full.
    fun newAnalysis(): Boolean = withLock(limits.manageLockMs) {
        val state = loadStateOrCreate()
        val activeId = activeId(state)
        val active = activeId?.let(::loadManifest)
        if (active?.optString("status") == "recording") sealLocked(state, active, partial = false)
        val report = startNewLocked(state)
        updatePauseState(state)
        saveState(state)
        report != null
    } == true

    // Starts capture only in an empty library: any active id or any existing report makes it
    // return false with no change.
    fun startCapture(): Boolean = withLock(limits.manageLockMs) {
        val state = loadStateOrCreate()
        val active = activeId(state)
        if (active != null || reportIds().isNotEmpty()) return@withLock false
        val report = startNewLocked(state)
        updatePauseState(state)
        saveState(state)
        report != null
    } == true

    // Returns true for any report with a readable manifest, sealed or not, unless a write fails.
    // Only a recording report is sealed. If it was the active report, a replacement starts unless
    // manualCapture is set.
    fun finish(reportId: String): Boolean {
        if (!DiagnosticIds.isReportId(reportId)) return false
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            val manifest = loadManifest(reportId) ?: return@withLock false
            if (manifest.optString("status") == "recording") {
                val wasActive = activeId(state) == reportId
                sealLocked(state, manifest, partial = false)
                if (wasActive && !manualCapture) startNewLocked(state)
                updatePauseState(state)
                saveState(state)
            }
            true
        } ?: false
    }

    // Moves a sealed report into the send queue: its status becomes pending with a reset transport
    // record, and pendingSendIds and beginSend pick it up from there. A recording report is sealed
    // first and its manifest reread, because sealLocked rewrote it on disk.
    fun authorizeSend(reportId: String): Boolean {
        if (!DiagnosticIds.isReportId(reportId)) return false
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            var manifest = loadManifest(reportId) ?: return@withLock false
            if (manifest.optString("status") == "recording") {
                val wasActive = activeId(state) == reportId
                sealLocked(state, manifest, partial = false)
                if (wasActive && !manualCapture) startNewLocked(state)
                manifest = loadManifest(reportId) ?: return@withLock false
                updatePauseState(state)
                saveState(state)
            }
            val status = manifest.optString("status")
            if (status == "remote_unavailable") return@withLock false
            // The transport object lives inside the manifest, so the puts below land in the saved
            // manifest. An old manifest without one gets a fresh record.
            val transport = manifest.optJSONObject("transport") ?: newTransport().also { manifest.put("transport", it) }
            // Refuses a report already in flight under a live lease, so the running attempt is not
            // reset beneath its sender.
            if (status == "sending" && transport.optLong("leaseUntil", 0L) > clock()) return@withLock false
            val key = readKey(reportId)
            if (key == null) {
                setNotice(state, "Chave do relatório indisponível; não é possível enviar.")
                saveState(state)
                return@withLock false
            }
            if (!ensurePayloadLocked(reportId, manifest)) {
                setNotice(state, "Relatório ainda não pôde ser consolidado.")
                saveState(state)
                return@withLock false
            }
            val alreadyAuthorized = transport.optBoolean("authorized", false)
            // Authorized reports and tombstones share one budget. A report already authorized
            // passes again, since it holds its slot already.
            if (!alreadyAuthorized && transportObjectCountLocked() >= limits.maxTransportObjects) {
                setNotice(state, "Limite de envios atingido; conclua as exclusões pendentes.")
                saveState(state)
                return@withLock false
            }
            // Requires 2048 bytes of metadata headroom for the growth of the manifest written
            // below.
            if (metaBytesLocked() + 2048 > limits.maxMetaBytes) {
                setNotice(state, "Sem espaço para registrar o envio; exclua análises manualmente.")
                saveState(state)
                return@withLock false
            }
            transport.put("authorized", true)
            transport.put("authorizedAt", clock())
            // Re-authorizing gives a fresh retry budget, so a report that ended in error can be
            // queued again.
            transport.put("attempts", 0)
            transport.put("nextAttemptAt", 0)
            transport.put("lastError", JSONObject.NULL)
            transport.put("leaseUntil", 0)
            manifest.put("status", "pending")
            saveManifest(reportId, manifest)
            setNotice(state, null)
            saveState(state)
            true
        } ?: false
    }

    // A report that may already exist remotely first gets a tombstone holding its key, so its
    // remote copy can still be deleted after the local directory is gone. If the key is missing,
    // or the tombstone cannot be written, the report is kept and false is returned.
    fun delete(reportId: String): Boolean {
        if (!DiagnosticIds.isReportId(reportId)) return false
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            val manifest = loadManifest(reportId)
            // With no manifest, success means a remote deletion is still queued for this id.
            if (manifest == null) return@withLock tombstoneFile(reportId).isFile
            val transport = manifest.optJSONObject("transport")
            // A report counts as possibly delivered once beginSend has set remoteMayExist, once
            // any attempt has been made, or once it is sent.
            val deliverySensitive = transport?.optBoolean("remoteMayExist", false) == true ||
                (transport?.optInt("attempts", 0) ?: 0) > 0 || manifest.optString("status") == "sent"
            if (deliverySensitive) {
                val key = readKey(reportId)
                if (key == null) {
                    setNotice(state, "Não foi possível registrar a exclusão; relatório preservado.")
                    saveState(state)
                    return@withLock false
                }
                if (!tombstoneFile(reportId).isFile) {
                    // Requires 1024 bytes of metadata headroom before adding the tombstone.
                    if (metaBytesLocked() + 1024 > limits.maxMetaBytes) {
                        setNotice(state, "Sem espaço para registrar a exclusão; relatório preservado.")
                        saveState(state)
                        return@withLock false
                    }
                    val tombstone = JSONObject()
                        .put("schema", 1).put("reportId", reportId).put("key", DiagnosticIds.base64Url(key))
                        .put("createdAt", clock()).put("attempts", 0).put("state", "pending")
                        .put("nextAttemptAt", 0).put("leaseUntil", 0).put("lastError", JSONObject.NULL)
                    // The return inside onFailure leaves the whole locked block, so the directory
                    // is not deleted when the tombstone write fails.
                    runCatching { atomicWrite(tombstoneFile(reportId), tombstone.toString().toByteArray(Charsets.UTF_8)) }
                        .onFailure {
                            setNotice(state, "Não foi possível registrar a exclusão; relatório preservado.")
                            saveState(state)
                            return@withLock false
                        }
                }
            }
            val wasActive = activeId(state) == reportId
            // If the removed report was active, the active id is cleared before any replacement
            // starts.
            reportDir(reportId).deleteRecursively()
            if (wasActive) state.put("activeReportId", JSONObject.NULL)
            if (wasActive && !manualCapture) startNewLocked(state)
            updatePauseState(state)
            setNotice(state, null)
            saveState(state)
            true
        } ?: false
    }

    // Removes local files only. Any tombstone is deleted as well, so no remote deletion stays
    // queued. Returns false when the directory is already gone, and a removed active report is not
    // replaced.
    fun deleteLocal(reportId: String): Boolean {
        if (!DiagnosticIds.isReportId(reportId)) return false
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            val wasActive = activeId(state) == reportId
            val existed = reportDir(reportId).exists()
            if (!existed) return@withLock false
            tombstoneFile(reportId).delete()
            reportDir(reportId).deleteRecursively()
            if (wasActive) state.put("activeReportId", JSONObject.NULL)
            updatePauseState(state)
            saveState(state)
            true
        } ?: false
    }

    // Picks reports by policy and removes each one through delete, or through deleteLocal when
    // localOnly is set, and each removal takes the lock on its own. Returns how many removals
    // succeeded. No policy ever selects the active report.
    fun deleteOld(policy: DiagnosticCleanup, now: Long = clock(), localOnly: Boolean = false): Int {
        val state = runCatching { loadStateOrCreate() }.getOrNull() ?: return 0
        val active = activeId(state)
        val reports = reportIds().mapNotNull { id ->
            val m = loadManifest(id) ?: return@mapNotNull null
            Triple(id, m, m.optLong("startedAt", 0L))
        }
        // Seven days in milliseconds, 604,800,000, before now.
        val cutoff = now - 7L * 24L * 60L * 60L * 1000L
        val selected = when (policy) {
            DiagnosticCleanup.ALL_SENT -> reports.filter { (id, m, _) ->
                id != active && m.optString("status") == "sent"
            }.map { it.first }
            // Age comes from endedAt when it is set, otherwise from startedAt. E.g. a sent report
            // that ended eight days ago is selected, while one that ended six days ago is kept.
            DiagnosticCleanup.SENT_OLDER_THAN_7_DAYS -> reports.filter { (id, m, started) ->
                id != active && m.optString("status") == "sent" &&
                    (m.optLong("endedAt", 0L).takeIf { it > 0L } ?: started) < cutoff
            }.map { it.first }
            DiagnosticCleanup.ALL_BUT_LATEST -> {
                // The latest report is the last in OLDEST_FIRST. Recording reports are never removed
                // by this policy.
                val latest = reports.maxWithOrNull(compareBy(OLDEST_FIRST) { it.second })?.first
                reports.filter { (id, m, _) ->
                    id != active && id != latest && m.optString("status") != "recording"
                }.map { it.first }
            }
        }
        var removed = 0
        selected.forEach { if (if (localOnly) deleteLocal(it) else delete(it)) removed++ }
        return removed
    }

    // Removes every sent report's local files without queuing a remote deletion; open uses it when
    // deleteDeliveredReports is set.
    private fun deleteDeliveredLocally(): Int {
        var removed = 0
        reportIds().forEach { id ->
            val manifest = loadManifest(id)
            if (manifest?.optString("status") == "sent" && deleteLocal(id)) removed++
        }
        return removed
    }

    // Makes a sealed duplicate of a report under a new id and key. The event log is copied byte
    // for byte, and the cloned manifest gets a fresh generation, transport and receipt. A payload
    // is then built from the copied events. Returns the new id, or null on any refusal or failure,
    // in which case the new directory is removed.
    fun copyAnalysis(sourceId: String): String? {
        if (!DiagnosticIds.isReportId(sourceId)) return null
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            var sourceManifest = loadManifest(sourceId) ?: return@withLock null
            if (sourceManifest.optString("status") == "recording") {
                sealLocked(state, sourceManifest, partial = false)
                sourceManifest = loadManifest(sourceId) ?: return@withLock null
            }
            // A copy counts against the same report and byte limits as a new recording.
            if (!canStartNewLocked()) {
                updatePauseState(state); saveState(state); return@withLock null
            }
            val key = keyGenerator()
            if (key.size != 32) return@withLock null
            val id = DiagnosticIds.reportId(key)
            val dir = reportDir(id)
            if (dir.exists()) return@withLock null
            dir.mkdirs()
            try {
                atomicWrite(keyFile(id), key)
                val sourceEvents = eventsFile(sourceId).takeIf(File::isFile)?.readBytes() ?: ByteArray(0)
                atomicWrite(eventsFile(id), sourceEvents)
                // The copy keeps the source's startedAt, so the higher generation places it after
                // the source in OLDEST_FIRST.
                val generation = state.optInt("generation", 0) + 1
                state.put("generation", generation)
                // Round-tripping through text gives an independent object, so the source manifest
                // is not altered.
                val manifest = JSONObject(sourceManifest.toString())
                manifest.put("id", id).put("generation", generation).put("receipt", JSONObject.NULL)
                manifest.put("payloadSha256", JSONObject.NULL).put("payloadBytes", 0).put("transport", newTransport()).put("status", "ready")
                manifest.put("coverage", JSONObject.NULL)
                saveManifest(id, manifest)
                if (!buildPayloadLocked(id, manifest)) {
                    dir.deleteRecursively(); saveState(state); return@withLock null
                }
                // Status follows the flags that buildPayloadLocked may have set on the copied
                // manifest.
                manifest.put("status", if (manifest.optBoolean("partial", false) || manifest.optString("coverage") == "partial") "partial" else "ready")
                saveManifest(id, manifest)
                updatePauseState(state); saveState(state)
                id
            } catch (_: Throwable) {
                dir.deleteRecursively(); null
            }
        }
    }

    // Returns false when the lock is not obtained or a write throws.
    fun retryPendingDeletions(): Boolean = withLock(limits.manageLockMs) {
        tombstoneFiles().forEach { file ->
            val tombstone = readJson(file) ?: return@forEach
            // Every tombstone, including ones in error, gets a full new retry budget; one whose
            // deletion is in flight under a live lease is left to finish.
            if (tombstone.optString("state") == "sending" && tombstone.optLong("leaseUntil", 0L) > clock()) return@forEach
            tombstone.put("state", "pending"); tombstone.put("attempts", 0); tombstone.put("nextAttemptAt", 0); tombstone.put("leaseUntil", 0)
            tombstone.put("lastError", JSONObject.NULL); writeJson(file, tombstone)
        }
        true
    } == true

    // Lists authorized reports ready to send now: pending, below the attempt limit and past
    // nextAttemptAt. A report left in sending with an expired lease is first set back to pending
    // and saved, so it is listed in the same pass. E.g. leaseUntil 1,000 with now 1,000 counts as
    // expired.
    fun pendingSendIds(now: Long): List<String> = withLock(limits.manageLockMs) {
        reportIds().filter { id ->
            val manifest = loadManifest(id) ?: return@filter false
            val transport = manifest.optJSONObject("transport") ?: return@filter false
            if (!transport.optBoolean("authorized", false)) return@filter false
            val status = manifest.optString("status")
            if (status == "sending" && transport.optLong("leaseUntil", 0L) <= now) {
                manifest.put("status", "pending"); saveManifest(id, manifest)
            }
            manifest.optString("status") == "pending" &&
                transport.optInt("attempts", 0) < limits.maxAttempts &&
                transport.optLong("nextAttemptAt", 0L) <= now
        }
    } ?: emptyList()

    // Lists report ids whose tombstones are pending, below the attempt limit and due.
    // recoverDeletionLease settles expired or exhausted leases, and they are saved first. Ids that
    // fail the report id check are skipped.
    fun pendingDeletionIds(now: Long): List<String> = withLock(limits.manageLockMs) {
        tombstoneFiles().mapNotNull { file ->
            val tombstone = readJson(file) ?: return@mapNotNull null
            if (recoverDeletionLease(tombstone, now)) writeJson(file, tombstone)
            val attempts = tombstone.optInt("attempts", 0)
            if (attempts < limits.maxAttempts && tombstone.optString("state") == "pending" && tombstone.optLong("nextAttemptAt", 0L) <= now) {
                tombstone.optString("reportId").takeIf(DiagnosticIds::isReportId)
            } else null
        }
    } ?: emptyList()

    // True when an upload or remote deletion is still owed. That is an authorized report that is
    // pending with attempts left, or sending under any lease. It is also a tombstone sending under
    // a live lease, or pending with attempts left. A pending entry counts even if its
    // nextAttemptAt lies in the future.
    fun hasPendingTransport(): Boolean = withLock(limits.manageLockMs) {
        reportIds().any { id ->
            val manifest = loadManifest(id) ?: return@any false
            val transport = manifest.optJSONObject("transport") ?: return@any false
            if (!transport.optBoolean("authorized", false)) return@any false
            val status = manifest.optString("status")
            (status == "pending" || status == "sending") &&
                (status != "pending" || transport.optInt("attempts", 0) < limits.maxAttempts)
        } || tombstoneFiles().any { file ->
            val tombstone = readJson(file) ?: return@any false
            if (recoverDeletionLease(tombstone, clock())) writeJson(file, tombstone)
            val state = tombstone.optString("state")
            (state == "sending" && tombstone.optLong("leaseUntil", 0L) > clock()) ||
                (state == "pending" && tombstone.optInt("attempts", 0) < limits.maxAttempts)
        }
    } == true

    // Claims one upload attempt. The ticket carries the payload bytes, its hash, the encoded key,
    // the installation id, the attempt number and the start time; null means there is nothing to
    // send now. The report moves to sending under a lease of sendLeaseMs, so a crash before
    // completeSend is recovered when the lease runs out.
    fun beginSend(reportId: String, now: Long): SendTicket? {
        if (!DiagnosticIds.isReportId(reportId)) return null
        return withLock(limits.manageLockMs) {
            val state = loadStateOrCreate()
            val manifest = loadManifest(reportId) ?: return@withLock null
            val transport = manifest.optJSONObject("transport") ?: return@withLock null
            if (!transport.optBoolean("authorized", false) || manifest.optString("status") != "pending") return@withLock null
            val attempts = transport.optInt("attempts", 0)
            if (attempts >= limits.maxAttempts || transport.optLong("nextAttemptAt", 0L) > now) return@withLock null
            // The payload is checked or rebuilt first; a failed check has already set the report
            // to error.
            if (!ensurePayloadLocked(reportId, manifest)) return@withLock null
            val bytes = runCatching { payloadFile(reportId).readBytes() }.getOrElse { return@withLock null }
            // A payload larger than maxBodyBytes, or one that differs from the recorded hash, is
            // parked in error rather than retried.
            if (bytes.size > limits.maxBodyBytes) {
                manifest.put("status", "error"); transport.put("lastError", "PAYLOAD_TOO_LARGE"); saveManifest(reportId, manifest)
                return@withLock null
            }
            val sha256 = DiagnosticIds.sha256Hex(bytes)
            if (sha256 != manifest.optString("payloadSha256")) {
                manifest.put("status", "error"); transport.put("lastError", "PAYLOAD_HASH_MISMATCH"); saveManifest(reportId, manifest)
                return@withLock null
            }
            val key = readKey(reportId)?.let(DiagnosticIds::base64Url) ?: return@withLock null
            val nextAttempt = attempts + 1
            transport.put("attempts", nextAttempt)
            // Set before the upload starts, since the server may store the payload even if its
            // reply never arrives; delete then treats the report as possibly delivered.
            transport.put("remoteMayExist", true)
            transport.put("leaseUntil", now + limits.sendLeaseMs)
            transport.put("nextAttemptAt", 0)
            manifest.put("status", "sending"); saveManifest(reportId, manifest)
            SendTicket(reportId, bytes, sha256, key, state.optString("installationId"), nextAttempt, manifest.optLong("startedAt"))
        }
    }

    // Applies a send result only to a report still in sending. When attempt is given it must match
    // the stored count, so a late answer from an expired lease cannot overwrite a newer attempt.
    fun completeSend(reportId: String, outcome: SendOutcome, now: Long, attempt: Int? = null) {
        if (!DiagnosticIds.isReportId(reportId)) return
        withLock(limits.manageLockMs) {
            val manifest = loadManifest(reportId) ?: return@withLock
            if (manifest.optString("status") != "sending") return@withLock
            val transport = manifest.optJSONObject("transport") ?: newTransport()
            if (attempt != null && transport.optInt("attempts", 0) != attempt) return@withLock
            manifest.put("transport", transport)
            transport.put("leaseUntil", 0)
            when (outcome) {
                is SendOutcome.Delivered -> {
                    // A delivery without a non-blank receipt is recorded as a protocol error, not
                    // as sent.
                    val receipt = outcome.receipt?.trim()?.takeIf(String::isNotEmpty)
                    if (receipt == null) {
                        manifest.put("status", "error"); transport.put("lastError", "PROTOCOL"); transport.put("nextAttemptAt", 0)
                    } else {
                        manifest.put("status", "sent"); manifest.put("receipt", receipt); transport.put("lastError", JSONObject.NULL); transport.put("nextAttemptAt", 0)
                    }
                }
                is SendOutcome.Retry -> {
                    // attempts already includes the attempt just finished, because beginSend
                    // counted it. Reaching maxAttempts ends in error. Otherwise the report waits
                    // retryDelay, e.g. about 60 to 72 seconds after the second attempt when the
                    // server gives no hint.
                    val attempts = transport.optInt("attempts", 0)
                    transport.put("lastError", outcome.error)
                    if (attempts >= limits.maxAttempts) {
                        manifest.put("status", "error"); transport.put("nextAttemptAt", 0)
                    } else {
                        manifest.put("status", "pending"); transport.put("nextAttemptAt", now + retryDelay(attempts, outcome.retryAfterMs))
                    }
                }
                is SendOutcome.Permanent -> {
                    manifest.put("status", "error"); transport.put("lastError", outcome.error); transport.put("nextAttemptAt", 0)
                }
                is SendOutcome.RemoteUnavailable -> {
                    manifest.put("status", "remote_unavailable"); transport.put("lastError", outcome.reason); transport.put("nextAttemptAt", 0)
                }
            }
            saveManifest(reportId, manifest)
            // With deleteDeliveredReports, a sent report is removed locally at once together with
            // any tombstone. No replacement starts, even if it was active.
            if (deleteDeliveredReports && manifest.optString("status") == "sent") {
                val state = loadStateOrCreate()
                if (activeId(state) == reportId) state.put("activeReportId", JSONObject.NULL)
                tombstoneFile(reportId).delete(); reportDir(reportId).deleteRecursively()
                updatePauseState(state); saveState(state)
            }
        }
    }

    // Claims one remote deletion attempt for a tombstone that is pending, or sending with an
    // expired lease, and that is due and has attempts left; && binds tighter than || in the check.
    // The tombstone is saved as sending under a new lease before the ticket is returned. A failed
    // write returns null, so no untracked attempt goes out.
    fun beginDelete(reportId: String, now: Long): DeleteTicket? {
        if (!DiagnosticIds.isReportId(reportId)) return null
        return withLock(limits.manageLockMs) {
            val tombstone = readJson(tombstoneFile(reportId)) ?: return@withLock null
            val status = tombstone.optString("state")
            if (!(status == "pending" || status == "sending" && tombstone.optLong("leaseUntil", 0L) <= now)) return@withLock null
            if (tombstone.optLong("nextAttemptAt", 0L) > now || tombstone.optInt("attempts", 0) >= limits.maxAttempts) return@withLock null
            // An unusable stored key ends the claim with the tombstone unchanged.
            val key = DiagnosticIds.canonicalKey(tombstone.optString("key")) ?: return@withLock null
            val attempt = tombstone.optInt("attempts", 0) + 1
            tombstone.put("attempts", attempt); tombstone.put("state", "sending"); tombstone.put("leaseUntil", now + limits.sendLeaseMs); tombstone.put("nextAttemptAt", 0)
            if (!writeJson(tombstoneFile(reportId), tombstone)) return@withLock null
            DeleteTicket(reportId, key, attempt)
        }
    }

    // Success removes the tombstone and ends the deletion. A failure sets it back to pending with
    // back-off, or to error when it is permanent or the attempt limit is reached. A stale attempt
    // number is ignored, as in completeSend.
    fun completeDelete(reportId: String, success: Boolean, error: String?, now: Long, attempt: Int? = null, retryAfterMs: Long? = null, permanent: Boolean = false) {
        if (!DiagnosticIds.isReportId(reportId)) return
        withLock(limits.manageLockMs) {
            val file = tombstoneFile(reportId)
            val tombstone = readJson(file) ?: return@withLock
            if (attempt != null && tombstone.optInt("attempts", 0) != attempt) return@withLock
            if (success) {
                file.delete()
            } else {
                // A missing count is read as 1, so the back-off starts from the first step.
                val attempts = tombstone.optInt("attempts", 1)
                val exhausted = permanent || attempts >= limits.maxAttempts
                tombstone.put("state", if (exhausted) "error" else "pending"); tombstone.put("leaseUntil", 0); tombstone.put("lastError", error ?: "DELETE_FAILED")
                tombstone.put("nextAttemptAt", if (exhausted) 0L else now + retryDelay(attempts, retryAfterMs))
                writeJson(file, tombstone)
            }
        }
    }

    // Runs only inside open's lock. A preserved crash record whose incident already appears in a
    // report is discarded as a duplicate. The others are appended as host failures and discarded
    // once stored. If any remain, a notice is set, and it is cleared again once none remain.
    private fun importEmergencyLocked() {
        val pending = runCatching { emergency.pending() }.getOrElse { emptyList() }
        if (pending.isEmpty()) return
        var remaining = false
        pending.forEach { record ->
            if (containsIncident(record.incidentId)) {
                emergency.discard(record.incidentId)
                return@forEach
            }
            val recorded = runCatching {
                appendLocked(record.area, record.code, true, null, null, record.incidentId, record.exception, null)
            }.getOrDefault(false)
            if (recorded) emergency.discard(record.incidentId) else remaining = true
        }
        val state = loadStateOrCreate()
        // pending() is read again, so a record the emergency store dropped in the meantime does
        // not keep the notice.
        if (remaining && emergency.pending().isNotEmpty()) {
            setNotice(state, "Biblioteca cheia; o registro de encerramento foi preservado."); saveState(state)
        } else if (state.optString("notice") == "Biblioteca cheia; o registro de encerramento foi preservado.") {
            setNotice(state, null); saveState(state)
        }
    }

    // Looks for the incident first in the manifest aggregates, then scans each event log for the
    // exact fragment "incidentId":"<id>". That matches the way org.json writes events, without
    // spaces. Unreadable logs count as no match.
    private fun containsIncident(incidentId: String): Boolean = reportIds().any { id ->
        val manifest = loadManifest(id) ?: return@any false
        manifest.optJSONObject("incidents")?.has(incidentId) == true || eventsFile(id).takeIf(File::isFile)?.let { file ->
            runCatching {
                file.useLines { lines -> lines.any { it.contains("\"incidentId\":\"$incidentId\"") } }
            }.getOrDefault(false)
        } == true
    }

    // events holds the parsed lines up to maxEvents. malformed is set by any bad line, any
    // overflow or a read error. bytes is the log's full length.
    private data class EventRead(val events: List<JSONObject>, val malformed: Boolean, val bytes: Long)

    // Reduced evidence for events too large to store. Metrics are kept as a copy, while the trace
    // keeps only its descriptive flags and is marked truncated with partial coverage. Any other
    // field is dropped.
    private fun truncatedEvidence(evidence: JSONObject): JSONObject {
        val out = JSONObject()
        evidence.optJSONObject("metrics")?.let { out.put("metrics", JSONObject(it.toString())) }
        evidence.optJSONObject("trace")?.let { trace ->
            out.put("trace", JSONObject()
                .put("source", trace.optString("source")).put("format", trace.optString("format"))
                .put("available", trace.optBoolean("available")).put("parsed", trace.optBoolean("parsed"))
                .put("truncated", true).put("coverage", "partial"))
        }
        return out
    }

    // Adds host metrics only to host-side failures: host metrics allowed, no guest data and no
    // metrics already supplied. The raw evidence is copied first, so the caller's object is not
    // changed. Any sanitizer exception yields null, and the event is then stored without evidence.
    private fun sanitizeEvidence(
        failure: Boolean, guestRaw: JSONObject?, evidenceRaw: JSONObject?, allowHostMetrics: Boolean
    ): JSONObject? {
        var evidence = evidenceRaw
        if (allowHostMetrics && failure && guestRaw == null && evidenceRaw?.optJSONObject("metrics") == null) {
            val hostMetrics = DiagnosticHostEvidence.metrics()
            if (hostMetrics != null) {
                evidence = (if (evidenceRaw == null) JSONObject() else JSONObject(evidenceRaw.toString())).put("metrics", hostMetrics)
            }
        }
        return runCatching { DiagnosticSanitizer.evidence(evidence, 48) }.getOrNull()
    }

    // Appends one event to the recording report, starting one first unless manualCapture is set;
    // with manualCapture and nothing recording, the event is refused. The serialized event must
    // fit in 32 KiB, trying full evidence, then reduced evidence, then none, and the report must
    // have room by projected size. A full report is sealed as partial and the event tried once in
    // a fresh one.
    private fun appendLocked(
        area: String, code: String, failure: Boolean, guest: JSONObject?, dynamics: JSONObject?,
        incident: String?, exception: JSONObject?, evidence: JSONObject? = null
    ): Boolean {
        val state = loadStateOrCreate()
        var reportId = activeId(state)?.takeIf { active ->
            loadManifest(active)?.optString("status") == "recording"
        }
        if (reportId == null && !manualCapture) reportId = startNewLocked(state)
        var targetId = reportId ?: return false
        var manifest = loadManifest(targetId) ?: return false
        // Builds the event and its one-line UTF-8 form with a trailing newline, which is the unit
        // written to events.jsonl.
        fun materialize(signature: String, evidenceValue: JSONObject?): Pair<JSONObject, ByteArray> {
            val event = buildEvent(manifest, area, code, failure, guest, dynamics, incident, exception, signature, evidenceValue)
            return event to (event.toString() + "\n").toByteArray(Charsets.UTF_8)
        }
        // When the report cannot take the event it is sealed and the event is retried once in a fresh report.
        repeat(2) {
            // Event count and raw log size are checked first; a report over either limit goes
            // straight to sealing.
            if (manifest.optInt("eventCount", 0) < limits.maxEvents && eventsFile(targetId).length() < limits.maxCaptureBytes) {
                val signature = DiagnosticSanitizer.signature(area, code, if (failure) exception else null, guest, launcher.versionCode)
                var (event, bytes) = materialize(signature, evidence)
                if (evidence?.optJSONObject("trace")?.optBoolean("truncated") == true) {
                    manifest.put("truncated", true); manifest.put("partial", true)
                }
                // 32 * 1024 is 32,768 bytes. Any shrink marks the whole report truncated and
                // partial, whichever form is finally written.
                if (bytes.size > 32 * 1024 && evidence != null) {
                    val reduced = materialize(signature, truncatedEvidence(evidence))
                    event = reduced.first; bytes = reduced.second
                    manifest.put("truncated", true); manifest.put("partial", true)
                    if (bytes.size > 32 * 1024) {
                        val bare = materialize(signature, null)
                        event = bare.first; bytes = bare.second
                    }
                }
                if (bytes.size > 32 * 1024) return false
                val contextId = event.optString("contextId")
                val contexts = manifest.optJSONObject("contexts") ?: JSONObject()
                val patternsForEstimate = manifest.optJSONObject("patterns") ?: JSONObject()
                val incidentsForEstimate = manifest.optJSONObject("incidents") ?: JSONObject()
                val incidentIdForEstimate = event.optString("incidentId").takeIf(String::isNotEmpty)
                // Patterns are keyed by the signature the incident first recorded, so the estimate
                // charges for a new pattern only when that key is unknown.
                val exceptionSignature = incidentIdForEstimate?.let { incidentsForEstimate.optJSONObject(it)?.optString("signature")?.takeIf(String::isNotEmpty) } ?: signature
                val contextEstimate = if (guest != null && !contexts.has(contextId)) contextEstimate(contextId, guest) else 0L
                val patternEstimate = if (failure && !patternsForEstimate.has(exceptionSignature)) patternEstimate(area, code, exception) else 0L
                val incidentEstimate = if (failure && incidentIdForEstimate != null && incidentsForEstimate.optJSONObject(incidentIdForEstimate) == null) 512L else 0L
                // Projects the payload size from the log length, the manifest overhead, a 64 KiB
                // margin and the aggregate entries this event would add. E.g. a 100,000-byte log,
                // 4,096 overhead, 65,536 margin, a 300-byte new context, a 500-byte new pattern,
                // 512 for a new incident and a 2,000-byte event give 172,944. That total must not
                // exceed maxCaptureBytes.
                val projected = eventsFile(targetId).length() + manifest.optLong("overheadBytes", 4096L) +
                    64L * 1024L + contextEstimate + patternEstimate + incidentEstimate + bytes.size
                if (projected <= limits.maxCaptureBytes) {
                    // The library-wide content cap is final: the report is sealed, false is
                    // returned and no other report is tried, because a new report would share the
                    // same cap.
                    if (contentBytesLocked() + bytes.size + 1024 > limits.maxContentBytes) {
                        sealLocked(state, manifest, true)
                        updatePauseState(state); saveState(state)
                        return false
                    }
                    // Only a successful append updates the manifest: eventCount takes the event's
                    // seq, eventBytes the real log length, and dropped records move into
                    // lostEvents. If the write throws, the manifest stays as it was and false is
                    // returned.
                    return runCatching {
                        appendBytes(eventsFile(targetId), bytes)
                    }.fold(onSuccess = {
                        manifest.put("eventCount", event.optInt("seq"))
                        manifest.put("eventBytes", eventsFile(targetId).length())
                        applyEventToManifest(manifest, event)
                        manifest.put("lostEvents", manifest.optInt("lostEvents", 0) + dropped.getAndSet(0))
                        saveManifest(targetId, manifest)
                        true
                    }, onFailure = { false })
                }
            }
            // Reached when the report is out of room. It is sealed as partial and the loop tries
            // once more in a new report. If no report can be started, the pause state is saved and
            // false returned.
            sealLocked(state, manifest, true)
            val next = if (manualCapture) null else startNewLocked(state)
            if (next == null) { updatePauseState(state); saveState(state); return false }
            targetId = next; manifest = loadManifest(targetId) ?: return false
        }
        return false
    }

    // Builds one event from sanitized parts. seq continues from the manifest's eventCount, so
    // eventCount must match the log before a call.
    private fun buildEvent(
        manifest: JSONObject, area: String, code: String, failure: Boolean,
        guest: JSONObject?, dynamics: JSONObject?, incident: String?, exception: JSONObject?,
        signature: String, evidence: JSONObject? = null
    ): JSONObject {
        val seq = manifest.optInt("eventCount", 0) + 1
        val generation = manifest.optInt("generation", 1)
        val contextId = DiagnosticSanitizer.contextId(guest)
        // Failures are classified first. Other events whose dynamics carry a stage or exit reason
        // are lifecycle events, and the rest are operations.
        val kind = when {
            failure -> "failure"
            dynamics?.has("stage") == true || dynamics?.has("exitReason") == true -> "lifecycle"
            else -> "operation"
        }
        val event = JSONObject()
            .put("seq", seq).put("at", clock()).put("area", area).put("contextId", contextId)
            .put("kind", kind).put("code", code).put("failure", failure).put("generation", generation)
            .put("signature", signature)
        // Without an incident id, failures are grouped by signature: the "v1:" prefix is dropped
        // and the first 32 characters are kept after "sig-".
        if (failure) event.put("incidentId", incident ?: "sig-${signature.removePrefix("v1:").take(32)}")
        if (guest != null) {
            event.put("guest", guest)
            // userId is copied to the top level of the event when the guest carries it.
            guest.copyIfPresent("userId", event)
        }
        // Only dynamics keys that are present and not JSON null are copied.
        dynamics?.copyIfPresent("pid", event)
        dynamics?.copyIfPresent("stage", event)
        dynamics?.copyIfPresent("startupFailureType", event)
        dynamics?.copyIfPresent("startupRetryCount", event)
        dynamics?.copyIfPresent("exitReason", event)
        dynamics?.copyIfPresent("exitStatus", event)
        dynamics?.copyIfPresent("importance", event)
        dynamics?.copyIfPresent("coverage", event)
        dynamics?.copyIfPresent("source", event)
        if (exception != null) event.put("exception", exception)
        if (evidence != null) event.put("evidence", evidence)
        return event
    }

    // Folds one stored event into the manifest aggregates: areas, guest contexts, failure patterns
    // and incidents. appendLocked uses it for each new event, and rebuildFromEventsLocked uses it
    // to replay a whole log, so both paths yield the same aggregates. Overhead grows with each new
    // entry.
    private fun applyEventToManifest(manifest: JSONObject, event: JSONObject) {
        val area = event.optString("area")
        val code = event.optString("code")
        val failure = event.optBoolean("failure", false)
        val seq = event.optInt("seq", 1)
        val areas = manifest.optJSONArray("areas") ?: JSONArray()
        if (!areas.contains(area)) areas.put(area)
        manifest.put("areas", areas)
        val guest = event.optJSONObject("guest")
        // Only contexts with the "guest-" prefix and guest data are kept.
        val contextId = event.optString("contextId", DiagnosticSanitizer.contextId(guest))
        if (guest != null && contextId.startsWith("guest-")) {
            val contexts = manifest.optJSONObject("contexts") ?: JSONObject()
            if (!contexts.has(contextId)) {
                contexts.put(contextId, JSONObject().put("id", contextId).put("guest", guest))
                manifest.put("contexts", contexts)
                addOverhead(manifest, contextEstimate(contextId, guest))
            }
        }
        // Everything below applies to failures only.
        if (!failure) return
        manifest.put("occurrenceCount", manifest.optInt("occurrenceCount", 0) + 1)
        val signature = event.optString("signature", DiagnosticSanitizer.signature(area, code, event.optJSONObject("exception"), guest, launcher.versionCode))
        val incidentId = event.optString("incidentId").takeIf(String::isNotEmpty) ?: "sig-${signature.removePrefix("v1:").take(32)}"
        val incidents = manifest.optJSONObject("incidents") ?: JSONObject()
        val incident = incidents.optJSONObject(incidentId)
        val exceptionSignature = incident?.optString("signature")?.takeIf(String::isNotEmpty) ?: signature
        val patterns = manifest.optJSONObject("patterns") ?: JSONObject()
        val pattern = patterns.optJSONObject(exceptionSignature)
        // An existing pattern counts another occurrence, while its "count" stays 1.
        if (pattern != null) {
            pattern.put("occurrences", pattern.optInt("occurrences", 1) + 1)
        } else if (patterns.length() < limits.maxPatterns) {
            val patternArea = incident?.optString("area")?.takeIf(String::isNotEmpty) ?: area
            val patternCode = incident?.optString("code")?.takeIf(String::isNotEmpty) ?: code
            // Frames come only from the event that opens an incident; later events of a known
            // incident reuse its pattern.
            val frames = if (incident == null) event.optJSONObject("exception")?.optJSONArray("frames") ?: JSONArray() else JSONArray()
            patterns.put(
                exceptionSignature,
                JSONObject()
                    .put("area", patternArea)
                    .put("code", patternCode)
                    .put("frames", frames)
                    .put("count", 1)
                    .put("occurrences", 1)
            )
            manifest.put("patterns", patterns)
            addOverhead(manifest, patternEstimate(patternArea, patternCode, event.optJSONObject("exception")))
        } else manifest.put("truncated", true)
        // A new incident starts at one occurrence, with first and last seq both at this event;
        // past maxIncidents the report is marked truncated instead. A known incident gets another
        // occurrence and a later lastSeq. It also keeps up to 16 distinct codes and 16 distinct
        // context ids.
        if (incident == null) {
            if (incidents.length() < limits.maxIncidents) {
                val created = JSONObject().put("area", area).put("code", code).put("signature", signature)
                    .put("occurrences", 1).put("firstSeq", seq).put("lastSeq", seq)
                    .put("codes", JSONArray().put(code)).put("contextIds", JSONArray().put(contextId))
                // Exit data and stage from the event are copied when present.
                event.copyOptional("exitReason", created); event.copyOptional("exitStatus", created)
                event.copyOptional("stage", created)
                incidents.put(incidentId, created); manifest.put("incidents", incidents)
                addOverhead(manifest, 512L)
            } else manifest.put("truncated", true)
        } else {
            incident.put("occurrences", incident.optInt("occurrences", 1) + 1)
            incident.put("lastSeq", seq)
            val codes = incident.optJSONArray("codes") ?: JSONArray()
            if (!codes.contains(code) && codes.length() < 16) codes.put(code)
            incident.put("codes", codes)
            val contextIds = incident.optJSONArray("contextIds") ?: JSONArray()
            if (!contextIds.contains(contextId) && contextIds.length() < 16) contextIds.put(contextId)
            incident.put("contextIds", contextIds)
            event.copyOptional("exitReason", incident); event.copyOptional("exitStatus", incident)
            event.copyOptional("stage", incident)
            addOverhead(manifest, 64L)
        }
    }

    // Ends a recording report: endedAt and sealedAt get the same time, the payload is built and
    // status becomes partial or ready. Partial results when requested, when already partial or
    // truncated, when events were lost, or when no payload could be built. Reports not recording,
    // or with an invalid id, are untouched. The active id is cleared if it pointed here.
    private fun sealLocked(state: JSONObject, manifest: JSONObject, partial: Boolean) {
        if (manifest.optString("status") != "recording") return
        val id = manifest.optString("id")
        if (!DiagnosticIds.isReportId(id)) return
        val ended = clock()
        manifest.put("endedAt", ended); manifest.put("sealedAt", ended)
        // buildPayloadLocked may itself mark the manifest partial or truncated, so the flags are
        // read after it.
        val payloadReady = runCatching { buildPayloadLocked(id, manifest, partial) }.getOrDefault(false)
        manifest.put("partial", partial || manifest.optBoolean("partial", false) || manifest.optBoolean("truncated", false) || manifest.optInt("lostEvents", 0) > 0 || !payloadReady)
        manifest.put("status", if (manifest.optBoolean("partial", false)) "partial" else "ready")
        manifest.put("failurePatternCount", manifest.optJSONObject("patterns")?.length() ?: 0)
        if (activeId(state) == id) state.put("activeReportId", JSONObject.NULL)
        saveManifest(id, manifest)
        saveState(state)
    }

    // Writes payload.json and records its hash, size and coverage in the manifest. Returns false
    // when rendering yields nothing; write exceptions reach the caller.
    private fun buildPayloadLocked(reportId: String, manifest: JSONObject, partial: Boolean = false): Boolean {
        val result = renderPayload(reportId, manifest, partial) ?: return false
        atomicWrite(payloadFile(reportId), result.bytes)
        manifest.put("payloadSha256", result.sha256)
        manifest.put("payloadBytes", result.bytes.size)
        manifest.put("coverage", result.coverage)
        manifest.put("failurePatternCount", manifest.optJSONObject("patterns")?.length() ?: 0)
        if (result.truncated) manifest.put("truncated", true)
        if (result.coverage == "partial") manifest.put("partial", true)
        saveManifest(reportId, manifest)
        return true
    }

    // Rebuilds the manifest aggregates from the log before rendering, so payload and manifest
    // describe the same events. Device and launcher come from the manifest when readable,
    // otherwise from the current values. An unended report uses now as its end. Schema 2 is used
    // only when the manifest says 2.
    private fun renderPayload(reportId: String, manifest: JSONObject, partial: Boolean = false): PayloadBuildResult? {
        val eventRead = readEvents(reportId)
        rebuildFromEventsLocked(manifest, eventRead)
        val ended = manifest.optLong("endedAt", 0L).takeIf { it > 0L } ?: clock()
        val started = manifest.optLong("startedAt", ended)
        val patterns = manifest.optJSONObject("patterns") ?: JSONObject()
        val incidents = manifest.optJSONObject("incidents") ?: JSONObject()
        val manifestDevice = diagnosticDeviceFromJson(manifest.optJSONObject("device")) ?: device
        val manifestLauncher = diagnosticLauncherFromJson(manifest.optJSONObject("launcher")) ?: launcher
        val state = loadStateOrCreate()
        return DiagnosticPayloadBuilder.build(
            reportId = reportId, installationId = state.optString("installationId"),
            startedAt = started, endedAt = ended, device = manifestDevice,
            launcher = manifestLauncher, events = eventRead.events, patterns = patterns,
            incidents = incidents, partial = partial || manifest.optBoolean("partial", false),
            truncated = manifest.optBoolean("truncated", false) || eventRead.malformed,
            lostEvents = manifest.optInt("lostEvents", 0),
            occurrenceCount = manifest.optInt("occurrenceCount", 0),
            maxBytes = limits.maxCaptureBytes,
            maxPatterns = limits.maxPatterns,
            maxContexts = limits.maxContexts,
            schemaVersion = if (manifest.optInt("schemaVersion", 1) == 2) 2 else 1
        )
    }

    // Makes payload.json match the recorded hash. A present file within the size limit whose hash
    // matches is accepted. With no valid recorded hash, a new payload is built unless the report
    // is sent. Otherwise the payload is re-rendered and kept only if it reproduces the hash within
    // the limit. Failing that, the file is removed and the report set to error.
    private fun ensurePayloadLocked(reportId: String, manifest: JSONObject): Boolean {
        val file = payloadFile(reportId)
        val expected = manifest.optString("payloadSha256")
        if (file.isFile && DiagnosticIds.isSha256(expected) && file.length() <= limits.maxBodyBytes &&
            runCatching { DiagnosticIds.sha256Hex(file.readBytes()) }.getOrNull() == expected
        ) return true
        if (!DiagnosticIds.isSha256(expected)) {
            return if (manifest.optString("status") == "sent") false else buildPayloadLocked(reportId, manifest, partial = false)
        }
        // Rendering a copy keeps the rebuild inside renderPayload from changing the stored
        // manifest when the hash does not match.
        val result = runCatching { renderPayload(reportId, JSONObject(manifest.toString()), partial = false) }.getOrNull()
        if (result != null && result.sha256 == expected && result.bytes.size <= limits.maxBodyBytes) {
            return runCatching { atomicWrite(file, result.bytes); true }.getOrDefault(false)
        }
        if (file.exists()) file.delete()
        manifest.put("status", "error")
        val transport = manifest.optJSONObject("transport") ?: newTransport()
        transport.put("lastError", "PAYLOAD_HASH_MISMATCH")
        transport.put("leaseUntil", 0)
        transport.put("nextAttemptAt", 0)
        manifest.put("transport", transport)
        saveManifest(reportId, manifest)
        return false
    }

    // Resets every aggregate to its new-manifest value and replays each parsed event, which brings
    // a manifest that drifted from its log back in line. A malformed log marks the report
    // truncated and partial. Overhead is then recomputed from real entry sizes, replacing the sum
    // of estimates.
    private fun rebuildFromEventsLocked(manifest: JSONObject, eventRead: EventRead): List<JSONObject> {
        manifest.put("eventCount", eventRead.events.size)
        manifest.put("eventBytes", eventRead.bytes)
        manifest.put("failurePatternCount", 0)
        manifest.put("occurrenceCount", 0)
        manifest.put("areas", JSONArray())
        manifest.put("patterns", JSONObject()); manifest.put("incidents", JSONObject()); manifest.put("contexts", JSONObject())
        manifest.put("overheadBytes", 4096L)
        if (eventRead.malformed) { manifest.put("truncated", true); manifest.put("partial", true) }
        eventRead.events.forEach { applyEventToManifest(manifest, it) }
        recomputeOverhead(manifest)
        return eventRead.events
    }

    // Creates a recording report and makes it active, clearing any pause. Returns null when limits
    // forbid a new report, when the key is not 32 bytes, or when three tries all fail. A try whose
    // id already has a directory is skipped, and a try that throws removes its directory.
    private fun startNewLocked(state: JSONObject): String? {
        if (!canStartNewLocked()) { updatePauseState(state); saveState(state); return null }
        repeat(3) {
            val key = keyGenerator()
            if (key.size != 32) return null
            // The id is derived from the key, so recoverReportDirectories can check a key against
            // its directory name.
            val id = DiagnosticIds.reportId(key)
            val dir = reportDir(id)
            if (dir.exists()) return@repeat
            runCatching {
                dir.mkdirs(); atomicWrite(keyFile(id), key)
                val generation = state.optInt("generation", 0) + 1
                saveManifest(id, newManifest(id, generation, clock()))
                state.put("generation", generation); state.put("activeReportId", id)
                state.put("capturePaused", false); state.put("pauseReason", JSONObject.NULL)
                saveState(state)
                // Records refused while no report was recording are not losses of this report.
                dropped.set(0)
                return id
            }.onFailure { dir.deleteRecursively() }
        }
        updatePauseState(state); saveState(state)
        return null
    }

    // Keeps at most one report recording. An active id whose report is not recording is cleared.
    // When capture may start, the most recently started recording report is adopted, or a new one
    // is started, and every other recording report is sealed as partial. Without that permission
    // the active report is kept and the others are not sealed.
    private fun reconcileActive(state: JSONObject, allowStartCapture: Boolean) {
        val active = activeId(state)?.let(::loadManifest)?.takeIf { it.optString("status") == "recording" }
        if (active == null) state.put("activeReportId", JSONObject.NULL)
        if (!allowStartCapture) return
        if (active == null) {
            val fallback = reportIds().mapNotNull(::loadManifest)
                .filter { it.optString("status") == "recording" }
                .maxByOrNull { it.optLong("startedAt", 0L) }
            if (fallback != null) state.put("activeReportId", fallback.optString("id")) else startNewLocked(state)
        }
        val keep = activeId(state)
        reportIds().forEach { id ->
            if (id != keep) {
                val manifest = loadManifest(id) ?: return@forEach
                if (manifest.optString("status") == "recording") sealLocked(state, manifest, true)
            }
        }
    }

    // Sends whose lease ran out, for example after a crash mid-upload, return to pending and are
    // due at once. Expired tombstone leases are settled the same way.
    private fun resetExpiredLeases() {
        val now = clock()
        reportIds().forEach { id ->
            val manifest = loadManifest(id) ?: return@forEach
            if (manifest.optString("status") != "sending") return@forEach
            val transport = manifest.optJSONObject("transport") ?: return@forEach
            if (transport.optLong("leaseUntil", 0L) <= now) {
                manifest.put("status", "pending"); transport.put("leaseUntil", 0); transport.put("nextAttemptAt", now)
                saveManifest(id, manifest)
            }
        }
        tombstoneFiles().forEach { file ->
            val tombstone = readJson(file) ?: return@forEach
            if (recoverDeletionLease(tombstone, now)) writeJson(file, tombstone)
        }
    }

    // Returns true when the tombstone changed and must be saved. An expired sending lease returns
    // to pending, due now, if attempts remain; it goes to error otherwise, as does a pending
    // tombstone with none left. E.g. with maxAttempts 5, sending with 3 attempts and a past lease
    // gives pending, and pending with 5 gives error.
    private fun recoverDeletionLease(tombstone: JSONObject, now: Long): Boolean {
        val status = tombstone.optString("state")
        val attempts = tombstone.optInt("attempts", 0)
        val expiredLease = status == "sending" && tombstone.optLong("leaseUntil", 0L) <= now
        val exhaustedPending = status == "pending" && attempts >= limits.maxAttempts
        if (!expiredLease && !exhaustedPending) return false
        if (attempts >= limits.maxAttempts) {
            tombstone.put("state", "error")
            tombstone.put("leaseUntil", 0)
            tombstone.put("nextAttemptAt", 0)
        } else {
            tombstone.put("state", "pending")
            tombstone.put("leaseUntil", 0)
            tombstone.put("nextAttemptAt", now)
        }
        return true
    }

    // A recording report whose manifest lacks schemaVersion 2 is sealed as complete, so new events
    // go into a report of the current format.
    private fun sealLegacyRecording(state: JSONObject) {
        val active = activeId(state) ?: return
        val manifest = loadManifest(active) ?: return
        if (manifest.optString("status") != "recording") return
        if (manifest.optInt("schemaVersion", 1) != 2) sealLocked(state, manifest, partial = false)
    }

    /**
     * Seals the live report when the device SDK, launcher version or host ABI
     * differs from the context the report was started with.
     */
    private fun sealRecordingIfContextChanged(state: JSONObject) {
        val active = activeId(state) ?: return
        val manifest = loadManifest(active) ?: return
        if (manifest.optString("status") != "recording") return
        if (!recordingContextMatches(manifest)) sealLocked(state, manifest, partial = false)
    }

    // A manifest without readable device or launcher data counts as matching and is not sealed.
    private fun recordingContextMatches(manifest: JSONObject): Boolean {
        val reportDevice = diagnosticDeviceFromJson(manifest.optJSONObject("device")) ?: return true
        val reportLauncher = diagnosticLauncherFromJson(manifest.optJSONObject("launcher")) ?: return true
        return reportDevice.sdk == device.sdk &&
            reportLauncher.versionCode == launcher.versionCode &&
            reportLauncher.hostApkAbi == launcher.hostApkAbi
    }

    // Any report with a tombstone loses its local directory, including one left by a deletion that
    // stopped after the tombstone was written. The tombstones themselves stay for the remote
    // deletion.
    private fun applyTombstoneDeletions(state: JSONObject) {
        tombstoneFiles().forEach { file ->
            val tombstone = readJson(file) ?: return@forEach
            val reportId = tombstone.optString("reportId").takeIf(DiagnosticIds::isReportId) ?: return@forEach
            if (reportDir(reportId).exists()) reportDir(reportId).deleteRecursively()
            if (activeId(state) == reportId) state.put("activeReportId", JSONObject.NULL)
        }
    }

    // A recording manifest whose "schema" is not 1 is closed as partial. A directory without
    // manifest.json, but with a 32-byte key matching its name, gets a new partial manifest dated
    // by the directory's modification time, so reportIds lists it again. Other directories are
    // left alone.
    private fun recoverReportDirectories(state: JSONObject) {
        reportsDir.listFiles().orEmpty().forEach { dir ->
            if (!dir.isDirectory || !DiagnosticIds.isReportId(dir.name)) return@forEach
            if (File(dir, "manifest.json").isFile) {
                loadManifest(dir.name)?.let { manifest ->
                    if (manifest.optInt("schema", 0) != 1 && manifest.optString("status") == "recording") {
                        manifest.put("status", "partial"); manifest.put("partial", true)
                        // An existing numeric endedAt is kept; now is used only when none is set.
                        manifest.put("endedAt", manifest.optLong("endedAt", clock()))
                        saveManifest(dir.name, manifest)
                    }
                }
                return@forEach
            }
            val key = File(dir, "report.key").takeIf(File::isFile)?.readBytes() ?: return@forEach
            if (key.size != 32 || DiagnosticIds.reportId(key) != dir.name) return@forEach
            val generation = state.optInt("generation", 0) + 1
            state.put("generation", generation)
            val started = dir.lastModified().takeIf { it > 0L } ?: clock()
            saveManifest(dir.name, newManifest(dir.name, generation, started).apply {
                put("status", "partial"); put("partial", true); put("endedAt", optLong("startedAt"))
            })
        }
    }

    // Capture counts as paused only when nothing is recording and no new report may start.
    private fun updatePauseState(state: JSONObject) {
        val paused = activeId(state) == null && !canStartNewLocked()
        state.put("capturePaused", paused); state.put("pauseReason", if (paused) pauseReasonLocked() else JSONObject.NULL)
    }

    // Lists summaries newest first, the reverse of OLDEST_FIRST, along with the pause flag, the
    // tombstone count, a notice and the total bytes used. A stored notice wins. Otherwise a full
    // deletion budget or the pause reason supplies the notice.
    private fun buildLibraryLocked(): DiagnosticLibrary {
        val state = loadStateOrCreate()
        val summaries = reportIds().mapNotNull { id -> loadManifest(id)?.let { id to it } }
            .sortedWith(compareByDescending(OLDEST_FIRST) { it.second }).map { (id, manifest) ->
            DiagnosticSummary(
                id = id,
                startedAt = manifest.optLong("startedAt", 0L),
                endedAt = manifest.optLong("endedAt", 0L).takeIf { it > 0L },
                status = manifest.optString("status", "error"),
                failureCount = manifest.optJSONObject("patterns")?.length() ?: manifest.optInt("failurePatternCount", 0),
                occurrenceCount = manifest.optInt("occurrenceCount", 0),
                partial = manifest.optBoolean("partial", false) || manifest.optString("coverage") == "partial",
                receipt = manifest.optString("receipt").takeIf { it.isNotEmpty() && it != "null" },
                areas = manifest.optJSONArray("areas")?.let { areas ->
                    (0 until areas.length()).mapNotNull { areas.optString(it).takeIf(String::isNotEmpty) }
                } ?: emptyList()
            )
        }
        val deletions = tombstoneFiles().size
        // Combines the stored flag with a live check, so a library over its limits reads as paused
        // even before state.json is updated.
        val paused = state.optBoolean("capturePaused", false) || (activeId(state) == null && !canStartNewLocked())
        val notice = state.optString("notice").takeIf { it.isNotEmpty() && it != "null" } ?: when {
            deletions >= limits.maxTransportObjects -> "Há exclusões pendentes; conecte o aparelho para concluir."
            paused -> pauseReasonLocked()
            else -> null
        }
        return DiagnosticLibrary(summaries, paused, deletions, notice, contentBytesLocked() + metaBytesLocked())
    }

    // Names the first limit reached, checked in order: report count, then content bytes, then
    // metadata bytes.
    private fun pauseReasonLocked(): String = when {
        reportIds().size >= limits.maxReports -> "Biblioteca cheia; exclua análises manualmente."
        contentBytesLocked() >= limits.maxContentBytes -> "Espaço das análises cheio; exclua manualmente."
        metaBytesLocked() >= limits.maxMetaBytes -> "Espaço de metadados cheio; exclua manualmente."
        else -> "Biblioteca cheia; exclua análises manualmente."
    }

    // All three limits need room: fewer than maxReports reports, and content and metadata each
    // below their caps.
    private fun canStartNewLocked(): Boolean =
        reportIds().size < limits.maxReports && contentBytesLocked() < limits.maxContentBytes && metaBytesLocked() < limits.maxMetaBytes

    // Every authorized report counts, whatever its status, plus every tombstone.
    private fun transportObjectCountLocked(): Int =
        reportIds().count { id ->
            loadManifest(id)?.optJSONObject("transport")?.optBoolean("authorized", false) == true
        } + tombstoneFiles().size

    // Content is the event logs and payloads; metadata is state, manifests, keys and tombstones.
    private fun contentBytesLocked(): Long = reportIds().sumOf { eventsFile(it).length() + payloadFile(it).length() }
    private fun metaBytesLocked(): Long = stateFile.length() + reportIds().sumOf { manifestFile(it).length() + keyFile(it).length() } + tombstoneFiles().sumOf(File::length)
    // Sorted by name, so the order is stable but not chronological.
    private fun reportIds(): List<String> = reportsDir.listFiles().orEmpty().filter { it.isDirectory && DiagnosticIds.isReportId(it.name) && File(it, "manifest.json").isFile }.map(File::getName).sorted()
    private fun tombstoneFiles(): List<File> = deletionDir.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".json") && DiagnosticIds.isReportId(it.name.removeSuffix(".json")) }.sortedBy { it.name }

    // New manifests carry both "schema" 1 and "schemaVersion" 2. sealLegacyRecording and
    // renderPayload read schemaVersion, and recoverReportDirectories reads schema.
    private fun newManifest(reportId: String, generation: Int, startedAt: Long): JSONObject =
        JSONObject().put("schema", 1).put("id", reportId).put("startedAt", startedAt).put("endedAt", JSONObject.NULL)
            .put("sealedAt", JSONObject.NULL).put("status", "recording").put("generation", generation)
            .put("eventCount", 0).put("eventBytes", 0).put("failurePatternCount", 0)
            .put("occurrenceCount", 0).put("partial", false).put("truncated", false).put("lostEvents", 0)
            .put("receipt", JSONObject.NULL).put("areas", JSONArray()).put("patterns", JSONObject())
            .put("incidents", JSONObject()).put("contexts", JSONObject()).put("overheadBytes", 4096L)
            .put("payloadSha256", JSONObject.NULL).put("payloadBytes", 0).put("coverage", JSONObject.NULL)
            .put("device", device.toJson()).put("launcher", launcher.toJson()).put("schemaVersion", 2)
            .put("transport", newTransport())

    // Starts unauthorized and unattempted; authorizeSend and beginSend fill it in.
    private fun newTransport(): JSONObject = JSONObject().put("authorized", false).put("authorizedAt", JSONObject.NULL).put("attempts", 0)
        .put("nextAttemptAt", 0).put("leaseUntil", 0).put("remoteMayExist", false).put("lastError", JSONObject.NULL)

    // Reads state.json and replaces an invalid installation id with a new random one. An
    // unreadable file is renamed aside as state.corrupt-<time>.json and a fresh state is returned.
    // That state has generation 0 and a new installation id, and it reaches disk only when the
    // caller saves it.
    private fun loadStateOrCreate(): JSONObject {
        readJson(stateFile)?.let { state ->
            state.put("installationId", DiagnosticSanitizer.uuid(state.opt("installationId")) ?: UUID.randomUUID().toString())
            if (state.optInt("schema", 0) != 1) state.put("schema", 1)
            return state
        }
        if (stateFile.isFile) {
            val broken = File(root, "state.corrupt-${clock()}.json")
            runCatching { stateFile.renameTo(broken) }
        }
        return JSONObject().put("schema", 1).put("installationId", UUID.randomUUID().toString()).put("generation", 0)
            .put("activeReportId", JSONObject.NULL).put("capturePaused", false).put("pauseReason", JSONObject.NULL)
            .put("notice", JSONObject.NULL).put("updatedAt", clock())
    }

    // Stamps updatedAt and replaces state.json through atomicWrite; a failed write throws.
    private fun saveState(state: JSONObject) {
        state.put("updatedAt", clock())
        atomicWrite(stateFile, state.toString().toByteArray(Charsets.UTF_8))
    }

    // Invalid ids are skipped without error.
    private fun saveManifest(reportId: String, manifest: JSONObject) {
        if (!DiagnosticIds.isReportId(reportId)) return
        atomicWrite(manifestFile(reportId), manifest.toString().toByteArray(Charsets.UTF_8))
    }

    private fun loadManifest(reportId: String): JSONObject? = if (DiagnosticIds.isReportId(reportId)) readJson(manifestFile(reportId)) else null
    // Missing and unparseable files both give null, so callers treat a corrupt file as absent.
    private fun readJson(file: File): JSONObject? = file.takeIf(File::isFile)?.let { runCatching { JSONObject(it.readText(Charsets.UTF_8)) }.getOrNull() }
    // Reports a failed write as false instead of throwing.
    private fun writeJson(file: File, value: JSONObject): Boolean =
        runCatching { atomicWrite(file, value.toString().toByteArray(Charsets.UTF_8)); true }.getOrDefault(false)

    private fun setNotice(state: JSONObject, notice: String?) {
        state.put("notice", notice ?: JSONObject.NULL)
    }

    // Blank lines are skipped and do not count as malformed. The events kept are the first
    // maxEvents parsed lines in file order.
    private fun readEvents(reportId: String): EventRead {
        val file = eventsFile(reportId)
        if (!file.isFile) return EventRead(emptyList(), false, 0L)
        val result = mutableListOf<JSONObject>()
        var malformed = false
        runCatching {
            file.useLines { lines ->
                lines.filter(String::isNotBlank).forEach { line ->
                    val event = runCatching { JSONObject(line) }.getOrNull()
                    if (event == null) malformed = true
                    if (event != null) {
                        if (result.size < limits.maxEvents) result.add(event) else malformed = true
                    }
                }
            }
        }.onFailure { malformed = true }
        return EventRead(result, malformed, file.length())
    }

    // Appends and syncs before returning, so the event is on disk before the manifest that counts
    // it is saved.
    private fun appendBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        FileOutputStream(file, true).use { output ->
            output.write(bytes); output.flush(); output.fd.sync()
        }
    }

    // Only a file of exactly 32 bytes counts as a key; anything else gives null.
    private fun readKey(reportId: String): ByteArray? {
        val file = keyFile(reportId)
        return if (file.isFile && file.length() == 32L) runCatching { file.readBytes() }.getOrNull() else null
    }

    private fun tombstoneFile(reportId: String) = File(deletionDir, "$reportId.json")
    private fun reportDir(reportId: String) = File(reportsDir, reportId)
    private fun manifestFile(reportId: String) = File(reportDir(reportId), "manifest.json")
    private fun keyFile(reportId: String) = File(reportDir(reportId), "report.key")
    private fun eventsFile(reportId: String) = File(reportDir(reportId), "events.jsonl")
    private fun payloadFile(reportId: String) = File(reportDir(reportId), "payload.json")

    // Writes a synced temp file and renames it over the target. If that rename fails, the old
    // target moves to a .bak-<uuid>-<name> backup, the temp is renamed in and the backup removed.
    // On failure the backup is put back and an IOException thrown. A crash between these steps
    // leaves a backup for recoverBackups.
    private fun atomicWrite(target: File, bytes: ByteArray) {
        val parent = target.parentFile ?: throw IOException("missing parent")
        parent.mkdirs()
        val temp = File(parent, ".tmp-${UUID.randomUUID()}")
        FileOutputStream(temp).use { output -> output.write(bytes); output.flush(); output.fd.sync() }
        if (temp.renameTo(target)) return
        val backup = File(parent, ".bak-${UUID.randomUUID()}-${target.name}")
        if (target.exists() && !target.renameTo(backup)) { temp.delete(); throw IOException("unable to replace ${target.name}") }
        if (!temp.renameTo(target)) {
            if (backup.exists()) backup.renameTo(target)
            temp.delete(); throw IOException("unable to commit ${target.name}")
        }
        backup.delete()
    }

    // Restores backups left by atomicWrite. The 37 characters after ".bak-" are the UUID and its
    // dash, and the rest is the target name, so ".bak-<uuid>-manifest.json" restores
    // manifest.json. A backup whose target exists, or whose name is too short, is deleted.
    private fun recoverBackups() {
        root.walkTopDown().filter { it.isFile && it.name.startsWith(".bak-") }.toList().forEach { backup ->
            val prefix = backup.name.removePrefix(".bak-")
            if (prefix.length > 37) {
                val target = File(backup.parentFile, prefix.substring(37))
                if (!target.exists()) { if (!backup.renameTo(target)) backup.delete() } else backup.delete()
            } else backup.delete()
        }
    }
    // Deletes temp files older than one hour; newer ones may belong to a write in progress.
    private fun cleanTemps() {
        val stale = clock() - 60L * 60L * 1000L
        root.walkTopDown().filter { it.isFile && it.name.startsWith(".tmp-") && it.lastModified() < stale }.forEach(File::delete)
    }

    // A positive server hint is used, clamped to between 10 seconds and 6 hours. Otherwise 30 s
    // doubles with each attempt up to the eighth, plus up to a fifth as jitter, capped at 6 hours.
    // Attempt 1 gives 30,000 to 36,000 ms, attempt 3 gives 120,000 to 144,000 ms, and attempt 8 or
    // later gives 3,840,000 to 4,608,000 ms.
    private fun retryDelay(attempt: Int, retryAfterMs: Long?): Long {
        if (retryAfterMs != null && retryAfterMs > 0L) return retryAfterMs.coerceIn(10_000L, 6L * 60L * 60L * 1000L)
        val base = (30_000L shl (attempt - 1).coerceIn(0, 7))
        return (base + jitter.nextInt((base / 5 + 1).toInt()).toLong()).coerceAtMost(6L * 60L * 60L * 1000L)
    }

    private fun addOverhead(manifest: JSONObject, bytes: Long) {
        manifest.put("overheadBytes", manifest.optLong("overheadBytes", 4096L) + bytes)
    }

    // Recomputes overhead as 4096 plus, for each context, pattern and incident, its serialized
    // size plus 24 bytes.
    private fun recomputeOverhead(manifest: JSONObject) {
        var overhead = 4096L
        val contexts = manifest.optJSONObject("contexts") ?: JSONObject()
        contexts.keys().forEach { key -> overhead += (contexts.optJSONObject(key)?.toString()?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L) + 24L }
        val patterns = manifest.optJSONObject("patterns") ?: JSONObject()
        patterns.keys().forEach { key -> overhead += (patterns.optJSONObject(key)?.toString()?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L) + 24L }
        val incidents = manifest.optJSONObject("incidents") ?: JSONObject()
        incidents.keys().forEach { key -> overhead += (incidents.optJSONObject(key)?.toString()?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L) + 24L }
        manifest.put("overheadBytes", overhead)
    }

    // Estimates add 32 bytes to the serialized entry, a little above the 24 that recomputeOverhead
    // charges.
    private fun contextEstimate(contextId: String, guest: JSONObject): Long =
        (JSONObject().put("id", contextId).put("guest", guest).toString().toByteArray(Charsets.UTF_8).size + 32L).toLong()
    private fun patternEstimate(area: String, code: String, exception: JSONObject?): Long =
        (JSONObject().put("area", area).put("code", code).put("frames", exception?.optJSONArray("frames") ?: JSONArray()).toString().toByteArray(Charsets.UTF_8).size + 32L).toLong()

    // JSON null values are not copied.
    private fun JSONObject.copyIfPresent(key: String, target: JSONObject) {
        if (has(key) && !isNull(key)) target.put(key, opt(key))
    }
    private fun JSONObject.copyOptional(key: String, target: JSONObject) {
        if (has(key) && !isNull(key)) target.put(key, opt(key))
    }
    private fun JSONArray.contains(value: String): Boolean = (0 until length()).any { optString(it) == value }
    // A missing, JSON null or invalid active id reads as none.
    private fun activeId(state: JSONObject): String? = if (state.isNull("activeReportId")) null else state.optString("activeReportId").takeIf(DiagnosticIds::isReportId)

    // Runs block under two locks: PROCESS_LOCK for this process's threads, then an exclusive lock
    // on store.lock for other processes, polled every 2 ms. Each wait is bounded by timeoutMs, at
    // least 1 ms, so the total wait can reach about twice that. Returns null on timeout,
    // interruption or any exception, including one thrown by block.
    private inline fun <T> withLock(timeoutMs: Long, block: () -> T): T? {
        root.mkdirs()
        val acquired = try {
            PROCESS_LOCK.tryLock(timeoutMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            false
        }
        if (!acquired) return null
        return try {
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                val deadline = System.nanoTime() + timeoutMs.coerceAtLeast(1L) * 1_000_000L
                val lock: FileLock? = run {
                    while (true) {
                        try {
                            // A nested call from inside a block fails here, because the file lock
                            // is already held by this process, and keeps polling until it times
                            // out. Locked code therefore calls the *Locked helpers instead of the
                            // public methods.
                            channel.tryLock()?.let { return@run it }
                        } catch (_: Throwable) {
                            // A failed attempt counts as not yet locked.
                        }
                        if (System.nanoTime() >= deadline) return@run null
                        try {
                            Thread.sleep(2L)
                        } catch (error: InterruptedException) {
                            // Restores the interrupt flag for the caller and ends the wait as a
                            // timeout.
                            Thread.currentThread().interrupt()
                            return@run null
                        }
                    }
                    null
                }
                if (lock == null) return@use null
                try {
                    block()
                } finally {
                    // Ignores release failures; closing the channel also releases the lock.
                    runCatching { lock.release() }
                }
            }
        } catch (_: Throwable) {
            null
        } finally {
            // Released on every path, after the file lock, since it was taken first.
            PROCESS_LOCK.unlock()
        }
    }

    companion object {
        /**
         * Shared by all instances, because a file lock is held for the whole process and cannot
         * keep that process's own threads apart.
         */
        private val PROCESS_LOCK = ReentrantLock()
        // Manifests by startedAt, then by generation, so a copy counts as later than its source.
        private val OLDEST_FIRST = compareBy<JSONObject>({ it.optLong("startedAt", 0L) }, { it.optInt("generation") })
        private const val EMERGENCY_NOTICE = "Biblioteca cheia; o registro de encerramento foi preservado."
        private const val MAX_EVENT_BYTES = 32 * 1024
        private const val SAFETY_MARGIN = 64L * 1024L
        private const val BASE_OVERHEAD = 4096L
        private const val PAYLOAD_SCHEMA_V2 = 2
        private const val MAX_RETRY_DELAY = 6L * 60L * 60L * 1000L
        private const val MANIFEST = "manifest.json"
        private const val PAYLOAD = "payload.json"
        private const val EVENTS = "events.jsonl"
        private const val KEY = "report.key"
    }
}
