/*
 * Runs one journaled update of a guest APK. It stages a verified copy of the target, backs up the
 * predecessor when there is one, has the Engine install the staged file, and then checks the
 * installed bytes. The journal records each phase in the directory before that phase starts, so an
 * interrupted run shows where it stopped. Any failure moves to rolling back, which uses the backup
 * or the current base APK, or, when there is no predecessor, asks the engine whether anything
 * changed. resolve() removes the staged and backup copies and clears the journal only once the
 * outcome is confirmed; a Stuck outcome leaves them in place.
 */
package com.privomex.pro.domain.virtual

import java.io.File

class GuestUpdateTransaction(
    private val directory: File,
    private val baseApk: File,
    private val targetApk: File,
    private val target: GuestUpdateRelease,
    private val predecessor: GuestUpdateRelease?,
    private val installedBefore: Boolean,
    private val userId: Int,
    now: () -> Long = System::currentTimeMillis,
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
) {
    // Reverted always carries the original update failure; Stuck adds the rollback error, which is
    // null when there was no predecessor to reinstall.
    sealed class Outcome {
        object Committed : Outcome()
        data class Reverted(val error: Throwable) : Outcome()
        data class Stuck(val error: Throwable, val rollbackError: Throwable?) : Outcome()
    }

    // install is always followed by matches to confirm the result; untouched is asked only when
    // there is no predecessor.
    interface Engine {
        fun install(apk: File)
        fun matches(release: GuestUpdateRelease): Boolean
        fun untouched(): Boolean
    }

    // Captured once at construction, so every journal write carries the same start time.
    private val startedAt = now()
    private val staged = File(directory, "base.apk.new")
    private val backup = File(directory, "base.apk.rollback")
    private val archive = File(directory, "base.apk")

    fun execute(engine: Engine): Outcome {
        // Unlike later phase changes, this write is not best effort: if it fails, the exception
        // leaves execute before any file is touched.
        write(GuestUpdatePhase.STAGING, null)
        val failure = try {
            GuestUpdateFiles.copyVerified(targetApk, staged, target)
            GuestUpdateFiles.makeReadOnly(staged)
            // A first install has no predecessor, so nothing is backed up.
            predecessor?.let {
                GuestUpdateFiles.copyVerified(baseApk, backup, it)
                GuestUpdateFiles.makeReadOnly(backup)
            }
            advance(GuestUpdatePhase.INSTALLING, null)
            engine.install(staged)
            // check throws inside the try, so an install the engine cannot confirm is rolled back
            // like a failed one.
            check(engine.matches(target)) { "O motor não confirmou os bytes da versão atualizada." }

            // A local copy failing after a verified install must not turn a successful update
            // into a destructive rollback.
            publishBestEffort(staged, target)
            resolve()
            // Returning here skips everything after the try; only the catch path reaches the
            // rollback code.
            return Outcome.Committed
        } catch (error: Throwable) {
            log("Atualização de ${target.packageName} falhou; revertendo.", error)
            error
        }

        advance(GuestUpdatePhase.ROLLING_BACK, failure)
        // With no predecessor there is nothing to reinstall; an exception from untouched counts as
        // false, which gives Stuck with a null rollback error.
        val previous = predecessor
            ?: return if (runCatching(engine::untouched).getOrDefault(false)) {
                resolve()
                Outcome.Reverted(failure)
            } else {
                advance(GuestUpdatePhase.ROLLBACK_FAILED, failure)
                Outcome.Stuck(failure, null)
            }

        return try {
            // The reinstall is skipped when the engine still holds the predecessor, for example
            // when the install failed before changing anything.
            if (!engine.matches(previous)) engine.install(installSource(previous))
            check(engine.matches(previous)) { "O motor não confirmou a reversão da atualização." }
            archiveSource(previous)?.let { publishBestEffort(it, previous) }
            resolve()
            log("Atualização de ${target.packageName} revertida; dados preservados.", null)
            Outcome.Reverted(failure)
        } catch (error: Throwable) {
            log(
                "Reversão de ${target.packageName} não confirmada; backup e diário preservados.",
                error,
            )
            advance(GuestUpdatePhase.ROLLBACK_FAILED, error)
            Outcome.Stuck(failure, error)
        }
    }

    // Prefers the existing backup; if it is missing or mismatched but baseApk still matches, the
    // backup is rebuilt from it first; otherwise the error thrown here makes the rollback end
    // Stuck.
    private fun installSource(release: GuestUpdateRelease): File = when {
        GuestUpdateFiles.matches(backup, release) -> backup
        GuestUpdateFiles.matches(baseApk, release) -> {
            GuestUpdateFiles.copyVerified(baseApk, backup, release)
            GuestUpdateFiles.makeReadOnly(backup)
            backup
        }
        else -> error("A cópia de reversão do APK não está disponível.")
    }

    // Same preference as installSource but copies nothing; null skips republishing the archive.
    private fun archiveSource(release: GuestUpdateRelease): File? = when {
        GuestUpdateFiles.matches(backup, release) -> backup
        GuestUpdateFiles.matches(baseApk, release) -> baseApk
        else -> null
    }

    private fun publishBestEffort(source: File, release: GuestUpdateRelease) {
        runCatching { GuestUpdateFiles.publish(archive, source, release) }
            .onFailure {
                log(
                    "APK conferido, mas a cópia local de ${release.packageName} não foi publicada.",
                    it,
                )
            }
    }

    // The journal is cleared only after the deletions are attempted; deletion failures are only
    // logged, but a failure to clear the journal is not caught here.
    private fun resolve() {
        runCatching { GuestUpdateFiles.delete(staged) }
            .onFailure { log("APK preparado não pôde ser removido.", it) }
        runCatching { GuestUpdateFiles.delete(backup) }
            .onFailure { log("Cópia de reversão não pôde ser removida.", it) }
        GuestUpdateJournalStore.clear(directory)
    }

    private fun write(phase: GuestUpdatePhase, lastError: Throwable?) {
        GuestUpdateJournalStore.write(directory, journal(phase, lastError))
    }

    // Best-effort journal write: a failure is logged and the transaction continues.
    private fun advance(phase: GuestUpdatePhase, lastError: Throwable?) {
        runCatching { write(phase, lastError) }
            .onFailure { log("Diário da atualização não pôde ser gravado.", it) }
    }

    // The error text is cut to its first 160 characters, so a 300-character message keeps only the
    // first 160.
    private fun journal(phase: GuestUpdatePhase, lastError: Throwable?): GuestUpdateJournal =
        GuestUpdateJournal(
            target.packageName,
            userId,
            target,
            predecessor,
            installedBefore,
            phase,
            startedAt,
            1,
            lastError?.message?.take(160),
        )
}
