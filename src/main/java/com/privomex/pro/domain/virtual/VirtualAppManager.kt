package com.privomex.pro.domain.virtual

import android.content.Context
import com.privomex.pro.domain.license.LicenseGate
import com.privomex.pro.domain.setup.RequiredPermissions
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.utils.NativeUtils

/**
 * The host user's containers on the virtualization engine. Every call blocks: run it off the main
 * thread. The last failure of a launch is kept per package, in the closed vocabulary of
 * GuestDiagnostics, for the UI to show.
 */
object VirtualAppManager {
    private const val USER = 0
    private val errors = ConcurrentHashMap<String, String>()
    private val engine get() = BlackBoxCore.get()

    fun containers(context: Context): List<VirtualContainer> {
        val store = VirtualContainerStore(context)
        store.ensureUser(USER)
        return store.list(USER)
    }

    fun ensureUser(context: Context) = VirtualContainerStore(context).ensureUser(USER)

    fun refreshRuntimeState(context: Context) {
        val store = VirtualContainerStore(context)
        store.list(USER).forEach { container ->
            val installed = isVirtualInstalled(context, container.packageName, container.userId)
            val running = installed && engine.getPid(container.packageName, container.userId) > 0
            val apkPath = if (installed) BEnvironment.getBaseApkDir(container.packageName).path else null
            val current = container.copy(installed = installed, running = running, apkPath = apkPath)
            if (current != container) store.upsert(current)
        }
    }

    fun isVirtualInstalled(context: Context, packageName: String, userId: Int): Boolean =
        engine.isInstalled(packageName, userId)

    fun errorForPackage(packageName: String, userId: Int): String? = errors["$userId:$packageName"]

    fun launch(context: Context, packageName: String, userId: Int): Boolean {
        val key = "$userId:$packageName"
        errors.remove(key)
        val store = VirtualContainerStore(context)
        return try {
            RequiredPermissions.requireStorage(context)
            check(LicenseGate.isAuthorized(context)) { "Ative o LUX ISO antes de abrir o aplicativo." }
            val directory = store.guestDir(packageName, userId)
            check(recoverUpdate(context, packageName, userId, directory)) { "Container em manutenção; reabra pelo launcher." }
            check(isVirtualInstalled(context, packageName, userId)) { "Container sem APK instalado." }
            GuestFirstRunDefaults.prepare(context, packageName, userId)
            val abi = NativeUtils.processAbi()
            GuestDnsCache.inspectAndRefresh(context, packageName, userId, abi)
            val profile = currentProfile(context, packageName, userId, directory)
            val launchId = UUID.randomUUID().toString()
            GuestRuntimeStatus.write(context, packageName, userId, JSONObject().put("launchId", launchId)
                .put("stage", "launch-requested").put("generation", profile.generation).put("containerId", profile.containerId)
                .put("startupRetryCount", 0).put("recipe", profile.recipeJson() ?: JSONObject.NULL))
            GuestContextStore.write(directory, GuestDiagnostics.context(context, packageName, userId, launchId, null, packageName, 0, profile, abi, null))
            GuestDiagnostics.recordHost(context, packageName, userId, GuestDiagnostics.GUEST_LAUNCH_REQUESTED, false, "launch-requested", launchId = launchId, profile = profile)
            val started = try {
                engine.launchApk(packageName, userId)
            } catch (error: Throwable) {
                // One more start, after stopping what is left, for the class-loading failures that recover.
                val type = GuestStartupRecovery.failureType(error)
                if (!GuestStartupRecovery.shouldRetry(packageName, abi, 0, type)) throw error
                GuestDiagnostics.recordHost(context, packageName, userId, GuestDiagnostics.GUEST_STARTUP_RETRY, false, "startup-retry",
                    launchId = launchId, profile = profile, startupFailureType = type, startupRetryCount = 1)
                StopGuestForRetry(context, packageName, userId)()
                engine.launchApk(packageName, userId)
            }
            check(started) { "Falha ao iniciar o convidado." }
            store.find(packageName, userId)?.let { store.upsert(it.copy(installed = true, running = true)) }
            true
        } catch (error: Throwable) {
            errors[key] = GuestDiagnostics.safeStatusMessage(error.message, error) ?: "Não foi possível abrir o aplicativo."
            GuestDiagnostics.recordHost(context, packageName, userId, GuestDiagnostics.GUEST_LAUNCH_FAILED, true, "launch-failed", error = error)
            false
        }
    }

    fun stop(context: Context, packageName: String, userId: Int, reason: String = "stop") {
        val store = VirtualContainerStore(context)
        // The intent is kept before the process goes, so its death reads as asked for.
        GuestStopIntentStore.recordForPids(store.guestDir(packageName, userId), packageName, userId, listOf(engine.getPid(packageName, userId)), reason)
        engine.stopPackage(packageName, userId)
        store.find(packageName, userId)?.takeIf { it.running }?.let { store.upsert(it.copy(running = false)) }
        GuestDiagnostics.recordHost(context, packageName, userId, GuestDiagnostics.GUEST_STOPPED, false, reason)
    }

    fun cleanData(context: Context, packageName: String, userId: Int) {
        stop(context, packageName, userId, "clean")
        engine.clearPackage(packageName, userId)
        VirtualContainerStore(context).dataDir(packageName, userId).listFiles()?.forEach(File::deleteRecursively)
        check(BEnvironment.getDataDir(packageName, userId).list().isNullOrEmpty()) { "Ainda existem dados do convidado." }
    }

    fun uninstall(context: Context, packageName: String, userId: Int) {
        stop(context, packageName, userId, "uninstall")
        engine.uninstallPackageAsUser(packageName, userId)
        check(!isVirtualInstalled(context, packageName, userId)) { "BlackBox não removeu o convidado." }
        val store = VirtualContainerStore(context)
        GuestUpdateJournalStore.clear(store.guestDir(packageName, userId))
        store.find(packageName, userId)?.let { store.upsert(it.copy(installed = false, running = false, apkPath = null)) }
    }

    /** A new identity record for the container: a new container id, one generation on. */
    fun rotateNumber(context: Context, packageName: String, userId: Int): GuestRuntimeProfile {
        check(LicenseGate.isAuthorized(context)) { "Ative o LUX ISO antes de trocar o número." }
        NumberRotationPolicies.forContainer(context, packageName, userId)
        stop(context, packageName, userId, "rotate")
        val directory = VirtualContainerStore(context).guestDir(packageName, userId)
        val previous = GuestRuntimeProfile.read(directory)
        return GuestRuntimeProfile.next(previous, previous?.apkSha256, System.currentTimeMillis()).also { it.write(directory) }
    }

    fun installedRelease(context: Context, packageName: String, userId: Int): InstalledGuestRelease? {
        if (!isVirtualInstalled(context, packageName, userId)) return null
        val base = BEnvironment.getBaseApkDir(packageName)
        val sha256 = GuestContextStore.apkSha256(context, packageName, userId, base) ?: return null
        val release = GuestUpdateFiles.release(context, base, packageName, sha256, true) ?: return null
        return InstalledGuestRelease(release.versionCode, release.versionName, sha256)
    }

    /** Installs an APK that was left for [packageName] while the launcher waited for it. */
    fun consumePendingInstall(context: Context, packageName: String) {
        val apk = VirtualContainerStore(context).takePending(packageName) ?: return
        install(context, apk, packageName, USER)
        apk.delete()
    }

    /**
     * Installs [apk] into the container of [packageName] for [userId] through the journaled update
     * transaction; a failed install is rolled back to the release it replaced.
     */
    fun install(context: Context, apk: File, packageName: String, userId: Int, trusted: Boolean = true): VirtualContainer {
        RequiredPermissions.requireStorage(context)
        val store = VirtualContainerStore(context)
        val directory = store.guestDir(packageName, userId)
        val base = BEnvironment.getBaseApkDir(packageName)
        val installedBefore = isVirtualInstalled(context, packageName, userId)
        val targetSha = GuestUpdateFiles.sha256(apk)
        val target = checkNotNull(GuestUpdateFiles.release(context, apk, packageName, targetSha, trusted)) { "O BlackBox não instalou o APK do aplicativo." }
        val baseRelease = if (base.isFile) GuestUpdateFiles.release(context, base, packageName, GuestUpdateFiles.sha256(base), true) else null
        when (val decision = GuestUpdatePolicy.decide(packageName, installedBefore, baseRelease, target)) {
            GuestUpdateDecision.NoChange -> Unit
            is GuestUpdateDecision.Refuse -> throw GuestUpdateBlockedException("Atualização recusada: ${decision.reason}.")
            is GuestUpdateDecision.Install -> {
                val predecessor = baseRelease?.let { GuestUpdateRelease(packageName, it.versionCode, it.versionName, it.apkSha256, base.length()) }
                val transaction = GuestUpdateTransaction(directory, base, apk,
                    GuestUpdateRelease(packageName, target.versionCode, target.versionName, targetSha, apk.length()),
                    predecessor, installedBefore, userId, log = GuestUpdateLogger)
                when (val outcome = transaction.execute(BlackBoxInstallEngine(userId, context, packageName, base))) {
                    GuestUpdateTransaction.Outcome.Committed -> Unit
                    is GuestUpdateTransaction.Outcome.Reverted -> throw outcome.error
                    is GuestUpdateTransaction.Outcome.Stuck -> throw GuestUpdateBlockedException("Container em manutenção; reabra pelo launcher.", outcome.error)
                }
            }
        }
        val container = (store.find(packageName, userId)
            ?: VirtualContainer(packageName, userId, store.nextSlot(userId), target.packageName, null, null, false, false, false, false))
            .copy(installed = true, apkPath = base.path)
        store.upsert(container)
        return container
    }

    /** Settles an update that an earlier run left half done; false while the container stays blocked. */
    private fun recoverUpdate(context: Context, packageName: String, userId: Int, directory: File): Boolean {
        val journal = when (val state = GuestUpdateJournalStore.read(directory)) {
            GuestUpdateJournalState.Absent -> return true
            GuestUpdateJournalState.Unreadable -> return false
            is GuestUpdateJournalState.Pending -> state.journal
        }
        val base = BEnvironment.getBaseApkDir(packageName)
        val staged = File(directory, GuestUpdateFiles.STAGED)
        val backup = File(directory, GuestUpdateFiles.BACKUP)
        val recovery = GuestUpdateJournalStore.decideRecovery(
            journal,
            baseSha256 = if (base.isFile) GuestUpdateFiles.sha256(base) else null,
            engineInstalled = isVirtualInstalled(context, packageName, userId),
            metadataOk = GuestUpdateFiles.metadataMatches(context, base, journal.target),
            stagedMatchesTarget = GuestUpdateFiles.matches(staged, journal.target),
            backupMatchesPredecessor = journal.predecessor?.let { GuestUpdateFiles.matches(backup, it) } == true,
        )
        val engine = BlackBoxInstallEngine(userId, context, packageName, base)
        val settled = runCatching {
            when (recovery) {
                GuestUpdateRecovery.COMMITTED, GuestUpdateRecovery.ABORTED -> true
                GuestUpdateRecovery.COMPLETE_FORWARD -> {
                    if (!engine.matches(journal.target)) engine.install(staged)
                    engine.matches(journal.target)
                }
                GuestUpdateRecovery.ROLLBACK -> {
                    val previous = journal.predecessor!!
                    engine.install(if (GuestUpdateFiles.matches(backup, previous)) backup else base)
                    engine.matches(previous)
                }
                GuestUpdateRecovery.BLOCKED -> false
            }
        }.getOrDefault(false)
        if (settled) {
            GuestUpdateFiles.delete(staged)
            GuestUpdateFiles.delete(backup)
            GuestUpdateJournalStore.clear(directory)
        }
        return settled
    }

    private fun currentProfile(context: Context, packageName: String, userId: Int, directory: File): GuestRuntimeProfile {
        val profile = GuestRuntimeProfile.read(directory)
        val policy = NumberRotationPolicies.forContainer(context, packageName, userId)
        if (profile != null && !policy.isDue(profile.changedAt, System.currentTimeMillis())) return profile
        val apkSha256 = GuestContextStore.apkSha256(directory, BEnvironment.getBaseApkDir(packageName))
        return GuestRuntimeProfile.next(profile, apkSha256, System.currentTimeMillis()).also { it.write(directory) }
    }
}
