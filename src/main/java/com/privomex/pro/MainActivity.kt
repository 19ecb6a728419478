/*
 * Hosts the launcher's Compose screen: until storage access is granted it shows a setup wizard,
 * and afterwards it shows the container list, the store, license activation and the launcher's own
 * update flow. Every UI field is Compose state that setContent reads, so assigning it redraws the
 * screen. Work runs in lifecycleScope coroutines that hop to Dispatchers.IO and then write state
 * back on the main thread. onCreate and onResume call syncStoragePermission, which starts refresh
 * and checkForUpdate. User actions go through operation or launchContainer, which share actionJob
 * so that only one runs at a time. Opening a guest app can pause on a CompletableDeferred until
 * answerGuestUpdate supplies the user's choice.
 */
package com.privomex.pro

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.privomex.pro.data.network.PanelApiClient
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.domain.diagnostics.Diagnostics
import com.privomex.pro.domain.diagnostics.DiagnosticsJobService
import com.privomex.pro.domain.license.LicenseGate
import com.privomex.pro.domain.license.LicenseSession
import com.privomex.pro.domain.setup.RequiredPermissions
import com.privomex.pro.domain.unitv.GuestLaunchUpdate
import com.privomex.pro.domain.unitv.GuestLaunchUpdatePolicy
import com.privomex.pro.domain.unitv.LabAppRegistry
import com.privomex.pro.domain.unitv.RemoteStoreCatalog
import com.privomex.pro.domain.unitv.StoreAccess
import com.privomex.pro.domain.unitv.UnitvInstaller
import com.privomex.pro.domain.unitv.UnitvRelease
import com.privomex.pro.domain.virtual.InstalledGuestRelease
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer
import com.privomex.pro.ui.GuestUpdatePhase
import com.privomex.pro.ui.GuestUpdatePrompt
import com.privomex.pro.ui.LuxRoot
import com.privomex.pro.ui.LuxScreen
import com.privomex.pro.ui.SetupWizard
import com.privomex.pro.ui.diagnostics.DiagnosticsDialog
import com.privomex.pro.ui.main.PackageChangeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Most fields below are mutableStateOf delegates, so writing them from a coroutine on
 * lifecycleScope, which runs on the main thread by default, triggers recomposition of the wizard
 * or of LuxRoot. The few plain fields (jobs, throttles, flags) only steer control flow and are
 * never read by the UI.
 */
class MainActivity : ComponentActivity() {

    /**
     * The refresh in flight. Each refresh call cancels it first, so only the newest reload writes
     * containers, license and store state. A cancelled refresh rethrows and writes nothing more.
     */
    private var refreshJob: Job? = null
    // Estado da validação do painel
    private var lastValidationAttemptMs: Long = 0
    /**
     * Time of the last store-access fetch, which refreshStoreAccess uses to skip fetches closer
     * than 5 s apart. It is written on an IO thread there and reset to 0 on the main thread by
     * requestStoreAccess and navigateTo, which is why it is volatile. A value of 0 makes the next
     * fetch go through.
     */
    @Volatile private var lastStoreAccessAttemptMs: Long = 0
    /**
     * Set just before a panel validation is launched. While it stays true, validatePanelSession
     * returns at once. It is internal, so code outside this class can read and write it.
     */
    internal var validating = false
    private var receiver: PackageChangeReceiver? = null
    private var diagnosticsDialog: DiagnosticsDialog? = null
    /**
     * Error text shown by the setup wizard. syncStoragePermission clears it once storage is
     * granted, and requestStoragePermission clears it when a new request starts.
     */
    private var setupError by mutableStateOf<String?>(null)
    /**
     * Chooses which screen setContent draws, the wizard or LuxRoot. It is recomputed from the real
     * permission on create, on each resume and after each permission result.
     */
    private var storageReady by mutableStateOf(false)

    /**
     * Used for every settings screen that can grant storage. The result code is ignored, and
     * returning from the screen just re-checks the real permission. Registration happens in a
     * field initializer because registerForActivityResult must run before the activity reaches
     * STARTED.
     */
    private val storageSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onStorageRequestFinished() }

    /**
     * Runtime prompt used for the older storage permissions. The returned grant map is ignored,
     * and the permission is re-read from the system instead.
     */
    private val legacyStorageRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onStorageRequestFinished() }

    // Estado da UI Compose
    internal var screen by mutableStateOf(LuxScreen.Home)
    /**
     * Last container list loaded on IO. It is replaced by refresh, by a changed catalog and after
     * a guest update.
     */
    private var containers by mutableStateOf<List<VirtualContainer>>(emptyList())
    /**
     * Per-package store access status for the current license, such as "approved", "requested" or
     * "invited". It stays empty when there is no session.
     */
    private var storeAccess by mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * Becomes true after the first refresh, whether that refresh succeeded or failed. It turns
     * false again whenever storage access is missing.
     */
    private var containersReady by mutableStateOf(false)
    /**
     * Together with initialLoadDone this keeps the splash up. LuxRoot gets the splash flag as true
     * until both are true.
     */
    private var minimumSplashElapsed by mutableStateOf(false)
    private var initialLoadDone by mutableStateOf(false)
    /**
     * Incremented each time RemoteStoreCatalog.refresh reports a change. LuxRoot receives it, so a
     * newer catalog is visible to the UI even when the container list looks the same.
     */
    private var storeCatalogGeneration by mutableStateOf(0L)
    /**
     * Container being opened. It is set at the start of launchContainer and reset to null in that
     * job's finally block, so it is non-null only while the open flow runs.
     */
    private var opening by mutableStateOf<VirtualContainer?>(null)
    private var openingHint by mutableStateOf<String?>(null)
    private var openingProgress by mutableStateOf<Int?>(null)
    /**
     * Container whose package error refresh reports. After each reload it is looked up again by
     * packageName and userId, and it becomes null if that pair is no longer installed.
     */
    private var selected by mutableStateOf<VirtualContainer?>(null)
    internal var message by mutableStateOf<String?>(null)
    internal var authorized by mutableStateOf(false)
    internal var licenseLabel by mutableStateOf("sem licença")
    /**
     * Drives the UI's busy state. activate and requestStoreAccess return early while it is set.
     * operation and launchContainer check actionJob instead, but they set this flag too.
     */
    private var operationBusy by mutableStateOf(false)
    /**
     * Package whose card shows a download bar. Only installUnitv sets it, and the finally block of
     * operation clears it together with downloadProgress.
     */
    private var installingPackage by mutableStateOf<String?>(null)
    internal var downloadProgress by mutableStateOf<Int?>(null)

    // Navegação & pilha de voltar
    internal val backStack = mutableListOf<LuxScreen>()

    // Auto-update (prompt)
    private var lastShownError: String? = null
    /**
     * True after the first check in this activity instance. Automatic checks run again only while
     * the stored result is CheckResult.Failed.
     */
    private var updateChecked = false
    /**
     * Set by dismissUpdate. Each new check resets it, and while it is true a manual check does not
     * reopen the dialog by itself.
     */
    private var updatePromptDismissed = false

    // Resultado da verificação. A verificação automática permanece silenciosa
    // (exceto atualização obrigatória); a ação "Buscar update" usa esse mesmo
    // resultado para exibir o modal com o estado correto (atualização, aviso
    // técnico ou launcher já atualizado).
    private var updateCheckResult by mutableStateOf<UpdateManager.CheckResult?>(null)
    /**
     * True while UpdateManager.check runs. checkForUpdate and startUpdate both refuse to start
     * during a check.
     */
    private var updateChecking by mutableStateOf(false)
    /**
     * Whether the launcher-update dialog is shown. A manual check sets it at once, and a mandatory
     * update forces it on.
     */
    private var updateDialogVisible by mutableStateOf(false)
    /**
     * Derived on every read rather than stored. It is non-null only when the last result is
     * CheckResult.Available, so Failed or any other result yields null.
     */
    private val updateAvailable: UpdateManager.UpdateInfo?
        get() = (updateCheckResult as? UpdateManager.CheckResult.Available)?.update
    /**
     * True between the start of the APK download and the end of its coroutine. While it is set,
     * new checks, a second download and dismissing the dialog are all refused.
     */
    private var updateDownloading by mutableStateOf(false)
    internal var updateProgress by mutableStateOf<Int?>(null)
    private var updateError by mutableStateOf<String?>(null)
    // True quando o sistema ainda NÃO permitiu instalar (permissão "Instalar
    // apps desconhecidos" pendente). A UI mostra o alerta com CTA; ao voltar das
    // Configurações, o onResume redispara startUpdate() sozinho.
    private var updatePermissionMissing by mutableStateOf(false)

    // Prompt de update do guest antes de abrir
    private data class LaunchInspection(
        val usable: Boolean,
        val release: UnitvRelease? = null,
        val installed: InstalledGuestRelease? = null,
        val publishedSha256: String? = null
    )

    /**
     * Dialog model for a guest app update. Its phase moves from CHOICE or DOWNLOADING through
     * INSTALLING and OPENING, or to FAILED. A null value hides the dialog.
     */
    internal var guestUpdatePrompt by mutableStateOf<GuestUpdatePrompt?>(null)
    /**
     * Deferred that the open coroutine is suspended on while it waits for the user.
     * answerGuestUpdate completes it once and nulls it, and launchContainer also clears it at the
     * start and end of each open.
     */
    private var guestUpdateChoice: CompletableDeferred<Boolean>? = null

    /**
     * Window setup (orientation, cutout, hidden bars) happens before setContent, so the first
     * frame is already landscape and edge-to-edge. syncStoragePermission runs before the UI
     * exists, so a granted permission starts the first refresh and update check straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Diagnostics.record("home", "ACTIVITY_CREATED")

        // Força a orientação paisagem antes de desenhar qualquer frame.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Suporte a cutout (entalhe de câmera/barra lateral).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // On API 30 and later content may always extend into the cutout. On API 28 and 29 it
            // may do so only along the short edges. For example, an API 29 device gets SHORT_EDGES
            // and an API 31 device gets ALWAYS.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.R
                ) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            // The window only applies changed layout params when they are assigned back, so the
            // edited copy is set again here.
            window.attributes = attributes
        }
        // Runs before setContent, so the first composed frame is already drawn under the hidden
        // system bars.
        hideSystemBars()
        syncStoragePermission()
        // Minimum splash time of 1800 ms. Even a refresh that finishes in 200 ms keeps the splash
        // until this timer sets minimumSplashElapsed.
        lifecycleScope.launch {
            delay(1800)
            minimumSplashElapsed = true
        }

        // The composition reads storageReady first. When the permission is revoked on a later
        // resume, the tree switches back to the wizard, and it switches forward again once the
        // permission is granted.
        setContent {
            if (!storageReady) {
                // The exit label is chosen when this composes. If this app is the default home,
                // the button offers to pick another home, which matches the branch exitSetup
                // takes.
                SetupWizard(
                    setupError,
                    storagePermissionAction(this),
                    if (isDefaultHome()) {
                        "Escolher outra tela inicial"
                    } else {
                        "Sair por enquanto"
                    },
                    ExitSetupReference(this),
                    OpenDiagnosticsReference(this),
                )
            } else {
                // The second argument is the splash flag. For example, with initialLoadDone true
                // but only one second elapsed it stays true, and it turns false only when both the
                // load and the 1800 ms timer are done. Every callback wrapper is built around this
                // activity.
                LuxRoot(
                    containersReady,
                    !initialLoadDone || !minimumSplashElapsed,
                    opening,
                    authorized,
                    openingHint,
                    openingProgress,
                    guestUpdatePrompt,
                    acceptGuestUpdate(this),
                    declineGuestUpdate(this),
                    licenseLabel,
                    containers,
                    storeAccess,
                    message,
                    operationBusy,
                    installingPackage,
                    downloadProgress,
                    ShowAppsAction(this),
                    ShowActivateAction(this),
                    OpenDiagnosticsReference(this),
                    ExitSystemReference(this),
                    GoBackAction(this),
                    ActivateReference(this),
                    launchContainerAction(this),
                    StopContainerHandler(this),
                    requestStoreAccessAction(this),
                    CleanDataHandler(this),
                    UninstallHandler(this),
                    unitvResultAction(this),
                    screen,
                    storeCatalogGeneration,
                    updateAvailable,
                    updateDownloading,
                    updateProgress,
                    updateError,
                    updatePermissionMissing,
                    StartUpdateReference(this),
                    DismissUpdateReference(this),
                    UpdateSettingsReference(this),
                    updateDialogVisible,
                    updateChecking,
                    updateCheckResult,
                    CheckUpdateAction(this),
                    ForceCheckUpdateAction(this),
                )
            }
        }
        // Registered after setContent. Every package broadcast from then on calls refresh, which
        // cancels any reload already running.
        registerPackageWatcher()
    }

    override fun onStart() {
        super.onStart()
        Diagnostics.record("host", "HOST_ACTIVITY_STARTED")
    }

    /**
     * Storage is re-checked on every resume because the user may come back from a settings screen.
     * When storage is granted, this also means refresh and checkForUpdate run on each resume.
     */
    override fun onResume() {
        super.onResume()
        Diagnostics.record("host", "HOST_ACTIVITY_RESUMED")
        syncStoragePermission()
        // Se o update chegou a pedir a permissão de instalar e o usuário acabou de
        // concedê-la voltando das Configurações, retoma a instalação sozinho.
        if (storageReady && updatePermissionMissing && UpdateManager.canInstall(this)) {
            // The flag is cleared before startUpdate is called. startUpdate checks canInstall
            // again and sets the flag back if the permission was withdrawn in the meantime.
            updatePermissionMissing = false
            startUpdate()
        }
    }

    override fun onPause() {
        Diagnostics.record("host", "HOST_ACTIVITY_PAUSED")
        super.onPause()
    }

    override fun onStop() {
        Diagnostics.record("host", "HOST_ACTIVITY_STOPPED")
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Diagnostics.record("host", "HOST_ACTIVITY_STATE_SAVED")
    }

    /**
     * The recorded reason separates a configuration change, such as a rotation, from a real
     * finish. The dialog is dismissed so that its window does not outlive the activity. The
     * receiver registered in onCreate is unregistered exactly once and then nulled.
     */
    override fun onDestroy() {
        val reason = if (isChangingConfigurations) {
            "HOST_ACTIVITY_CONFIGURATION_CHANGE"
        } else {
            "HOST_ACTIVITY_DESTROYED"
        }
        Diagnostics.record("host", reason)
        diagnosticsDialog?.dismiss()
        diagnosticsDialog = null
        receiver?.let(::unregisterReceiver)
        receiver = null
        super.onDestroy()
    }

    /**
     * Reloads everything the home screen shows, in this order: containers, selected item, license
     * state, cached store access, throttled panel validation, per-app error, remote catalog and
     * fresh store access. Each call replaces the previous refresh job, and any failure still ends
     * the splash.
     */
    internal fun refresh() {
        refreshJob?.cancel()
        // Without storage nothing can be loaded. The flags send the UI back to the wizard, and the
        // refresh just cancelled above is not replaced.
        if (!RequiredPermissions.hasStorage(this)) {
            storageReady = false
            containersReady = false
            return
        }
        refreshJob = lifecycleScope.launch {
            try {
                val installed = withContext(Dispatchers.IO) { VirtualAppManager.containers(this@MainActivity) }
                containers = installed
                // Keeps the selection only if the same packageName and userId pair is still
                // present. Otherwise it becomes null, and no stale error is shown for it later.
                selected = selected?.let { current ->
                    installed.firstOrNull { it.packageName == current.packageName && it.userId == current.userId }
                }
                val session = LicenseGate.load(this@MainActivity)
                authorized = LicenseGate.isAuthorized(this@MainActivity)
                // For example, plan "pro" and licenseId "lux-1" give the label "pro · lux-1".
                // Without a session the label is the no-license text.
                licenseLabel = session?.let { "${it.plan} · ${it.licenseId}" } ?: "sem licença"
                // This is only the stored statuses, with no network call. It lets the store render
                // before the throttled fetch in refreshStoreAccess runs near the end of this
                // method.
                storeAccess = withContext(Dispatchers.IO) {
                    session?.let { StoreAccess.statuses(this@MainActivity, it.licenseId) } ?: emptyMap()
                }
                // Runs only with a session and is throttled to one attempt every six hours, so
                // calling refresh often does not contact the panel each time.
                session?.let { validatePanelSession(it) }
                containersReady = true
                // Each distinct error is shown once. If the same text comes back on the next
                // refresh it is not repeated. A null error clears the memory, so the same error
                // shows again if it returns later.
                val particularError = selected?.let { container ->
                    VirtualAppManager.errorForPackage(container.packageName, container.userId)
                }
                when {
                    particularError == null -> lastShownError = null
                    particularError != lastShownError -> {
                        message = particularError
                        lastShownError = particularError
                    }
                }
                // RemoteStoreCatalog.refresh returns whether anything changed. Only then are the
                // containers reloaded, because the catalog can change what the list shows.
                val updated = withContext(Dispatchers.IO) { RemoteStoreCatalog.refresh(this@MainActivity) }
                if (updated) {
                    containers = withContext(Dispatchers.IO) { VirtualAppManager.containers(this@MainActivity) }
                    selected = selected?.let { current ->
                        containers.firstOrNull {
                            it.packageName == current.packageName && it.userId == current.userId
                        }
                    }
                    // The generation changes only after the new containers are in place, so a UI
                    // keyed on it sees the matching list.
                    storeCatalogGeneration += 1
                }
                // Replaces the cached statuses read above with a fetched map, unless another fetch
                // ran less than 5 s ago.
                storeAccess = refreshStoreAccess()
                initialLoadDone = true
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Diagnostics.record(
                    "home",
                    "REFRESH_FAILED", failure = true, error = error,
                )
                // The ready and done flags are still set on failure, so the splash and loading
                // state end and the error message becomes visible.
                message = error.message ?: "Motor indisponível."
                containersReady = true
                initialLoadDone = true
            }
        }
    }

    /**
     * Returns the stored statuses for the current license, and when allowed it first fetches fresh
     * ones from the panel. With no session it returns an empty map. If the fetch fails or returns
     * no raw body, the old stored map is returned unchanged.
     */
    private suspend fun refreshStoreAccess(force: Boolean = false): Map<String, String> =
        withContext(Dispatchers.IO) {
            val session = LicenseGate.load(this@MainActivity) ?: return@withContext emptyMap()
            val cached = StoreAccess.statuses(this@MainActivity, session.licenseId)
            val now = System.currentTimeMillis()
            // Throttle check. For example, with the last attempt at 7_000 ms and now at 10_000 ms
            // the gap is 3_000, which is below 5_000, so the cached map is returned. Passing
            // force, or resetting the timestamp to 0, skips the wait.
            if (!force && now - lastStoreAccessAttemptMs < 5_000) return@withContext cached
            lastStoreAccessAttemptMs = now
            val result =
                PanelApiClient.storeAccess(licenseId = session.licenseId, deviceId = session.deviceId)
            // The raw response is stored only when the call reports ok, so a failed reply never
            // replaces good stored statuses.
            result.raw?.takeIf { result.ok }?.let {
                StoreAccess.save(this@MainActivity, session.licenseId, it)
            }
            // The map is read again from storage, so the caller always gets what was actually
            // saved.
            StoreAccess.statuses(this@MainActivity, session.licenseId)
        }

    /**
     * Says whether downloading a package must wait for store approval. Apps that are not
     * registered, or whose registry lookup throws, are never blocked here.
     */
    private fun earlyAccessBlocked(packageName: String): Boolean {
        val registration = runCatching {
            LabAppRegistry.registration(this, packageName)
        }.getOrNull() ?: return false
        // Only registrations marked "early_access" are restricted. Every other visibility passes.
        if (registration.visibility != "early_access") return false
        // The in-memory map is used first, and the stored statuses are the fallback. A missing
        // entry anywhere, or a lookup that throws, gives null.
        val cachedState = storeAccess[packageName]
            ?: runCatching {
                LicenseGate.load(this)?.let { session ->
                    StoreAccess.statuses(this, session.licenseId)[packageName]
                }
            }.getOrNull()
        // Any state other than "approved" blocks, null included. For example, "requested" returns
        // true.
        return cachedState != "approved"
    }

    /**
     * Checks run in this order: no work already busy, a known appId, an authorized license, an
     * existing session, and a status that is not already approved or pending. Only then is the
     * request sent through operation.
     */
    internal fun requestStoreAccess(container: VirtualContainer) {
        if (operationBusy) return
        val registration = runCatching {
            LabAppRegistry.registration(this, container.packageName)
        }.getOrNull()
        // A blank appId means the local registry has no id for this package. The refresh that
        // follows also pulls the remote catalog, which may supply it.
        val appId = registration?.appId.orEmpty()
        if (appId.isBlank()) {
            message = "Atualize a Loja para solicitar o acesso antecipado."
            refresh()
            return
        }
        // A lookup that throws counts as not authorized. The user is taken to the activation
        // screen instead of getting a request that would need a license.
        if (!runCatching { LicenseGate.isAuthorized(this) }.getOrDefault(false)) {
            authorized = false
            navigateTo(LuxScreen.Activate)
            message = "Ative o launcher para solicitar acesso antecipado."
            return
        }
        val session = LicenseGate.load(this) ?: return
        // "approved", "requested" and "invited" stop here with a message. Any other status, or
        // none at all, falls through to a new request.
        when (storeAccess[container.packageName]) {
            "approved" -> {
                message = "Acesso já liberado. Toque em Instalar."
                return
            }

            "requested", "invited" -> {
                message =
                    "Solicitação já enviada. Aguarde a análise do administrador."
                return
            }
        }
        // Resetting the throttle means the refresh that runs in the finally block of operation
        // fetches fresh statuses right away, so the card shows the new state without a 5 s delay.
        lastStoreAccessAttemptMs = 0
        // The action runs on IO inside operation. Whatever string it returns becomes the message,
        // and a thrown exception's message is shown instead.
        operation("Solicitando acesso a ${container.displayName}…", RequestStoreAccessMessage(appId, session))
    }

    /**
     * Called from onCreate, onResume, requestStoragePermission and the permission results. With
     * storage granted it clears the wizard error and starts a refresh and an update check. Without
     * storage it stops loading.
     */
    private fun syncStoragePermission() {
        storageReady = RequiredPermissions.hasStorage(this)
        if (storageReady) {
            setupError = null
            refresh()
            checkForUpdate()
        } else {
            // Cancels a refresh started before the permission was lost, so it cannot mark the list
            // as ready afterwards.
            refreshJob?.cancel()
            containersReady = false
        }
    }

    /**
     * Runs after either storage launcher returns. The permission is re-read before it is recorded,
     * so the STORAGE_GRANTED or STORAGE_DENIED entry matches what syncStoragePermission just saw.
     */
    private fun onStorageRequestFinished() {
        syncStoragePermission()
        Diagnostics.record(
            "setup",
            if (storageReady) "STORAGE_GRANTED" else "STORAGE_DENIED",
        )
        // Set after syncStoragePermission. On a denial this is the text the wizard shows, because
        // the sync leaves setupError alone in that branch.
        if (!storageReady) {
            setupError = "O acesso ainda não foi autorizado. " +
                "Ative a permissão do LUX ISO para continuar."
        }
    }

    /**
     * Resolves the HOME intent and checks whether the default handler lives in this package. If
     * nothing resolves, the result is false.
     */
    private fun isDefaultHome(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        val selected = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // The local name selected shadows the selected field only inside this method.
        return selected?.activityInfo?.packageName == packageName
    }

    /**
     * If another launcher is the default home, the task simply closes. If this app is the default,
     * closing would come straight back, so the home settings are opened instead.
     */
    internal fun exitSetup() {
        if (!isDefaultHome()) {
            finishAndRemoveTask()
            return
        }
        // Home settings come first, then general settings. If both launches throw, the wizard
        // tells the user to change the home app by hand.
        try {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                setupError = "Escolha outra tela inicial nos ajustes do Android " +
                    "para sair sem autorizar o armazenamento."
            }
        }
    }

    /** Encerra os apps dos containers, os processos em segundo plano e o serviço de diagnóstico. */
    internal fun exitSystem() {
        // Enquanto este launcher for o Início padrão, a saída não é permitida.
        if (isDefaultHome()) {
            message = "Defina outro launcher como Início padrão para sair."
            return
        }
        // Leaving is blocked while this app is the default home. Otherwise every container is
        // stopped on IO, background processes of this package are killed, the diagnostics service
        // is stopped, and the task is removed on the main thread.
        operationBusy = true
        message = "Encerrando os processos…"
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { VirtualAppManager.containers(this@MainActivity) }
                .getOrDefault(emptyList())
                .forEach { container ->
                    runCatching {
                        // Each container is stopped inside its own runCatching, so one failure
                        // does not skip the rest. A failure to list the containers just means
                        // there is nothing to stop.
                        VirtualAppManager.stop(
                            this@MainActivity,
                            container.packageName,
                            container.userId,
                            "exit",
                        )
                    }
                }
            // A missing ActivityManager or a thrown error is ignored, and the exit continues.
            runCatching {
                val activityManager =
                    getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.killBackgroundProcesses(this@MainActivity.packageName)
            }
            runCatching {
                stopService(Intent(this@MainActivity, DiagnosticsJobService::class.java))
            }
            // Leaving the busy state and finishing the task are UI operations, so they return to
            // the main thread.
            withContext(Dispatchers.Main) {
                operationBusy = false
                finishAndRemoveTask()
            }
        }
    }

    /**
     * First step of the guided flow: open the exact app-private Android control.
     * On older Android the permission prompt is used; after a permanent denial the
     * app details page is opened instead.
     */
    internal fun requestStoragePermission() {
        // If storage is already granted there is nothing to ask for. Syncing moves the UI past the
        // wizard at once.
        if (RequiredPermissions.hasStorage(this)) {
            syncStoragePermission()
            return
        }

        setupError = null
        Diagnostics.record("setup", "STORAGE_REQUESTED")
        try {
            // On API 30 and later the first intent this device can resolve is used: the per-app
            // all-files screen, then the generic all-files list, then the app details page. For
            // example, a device without the per-app screen opens the generic list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val packageSpecific = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName"),
                )
                val generic = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                val appDetails = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                )
                // If none of the three resolves, error throws IllegalStateException. The catch
                // below then shows that exception's text in the wizard.
                val target = listOf(packageSpecific, generic, appDetails)
                    .firstOrNull { it.resolveActivity(packageManager) != null }
                    ?: error("Este aparelho não oferece uma tela para liberar o armazenamento.")
                storageSettings.launch(target)
                return
            }

            // The old permission API cannot tell "never asked" from "denied for good". Both cases
            // return false from shouldShowRequestPermissionRationale, so the saved storageAsked
            // flag tells them apart.
            val preferences = getSharedPreferences("setup", MODE_PRIVATE)
            val hasAsked = preferences.getBoolean("storageAsked", false)
            // Permanent denial means the app asked before and some permission is still denied with
            // no rationale allowed. In that state the prompt would not appear, so the app details
            // page is opened instead.
            val hasPermanentDenial = hasAsked && RequiredPermissions.legacyStorage.any { permission ->
                ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
            }
            if (hasPermanentDenial) {
                storageSettings.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ),
                )
            } else {
                // The flag is saved before the prompt launches, so the next call can recognise a
                // permanent denial.
                preferences.edit().putBoolean("storageAsked", true).apply()
                legacyStorageRequest.launch(RequiredPermissions.legacyStorage)
            }
        } catch (error: Exception) {
            Diagnostics.record(
                "setup",
                "STORAGE_SETTINGS_FAILED", failure = true, error = error,
            )
            // Any failure to open a screen is recorded and shown in the wizard. The exception's
            // own message is preferred over the generic text.
            setupError = error.message
                ?: "Não foi possível abrir as permissões. " +
                    "Libere o armazenamento nos ajustes do Android."
        }
    }

    /**
     * Runs one background action at a time. It returns at once if actionJob is still active, which
     * covers launchContainer too. The action runs on IO, and its returned string becomes the
     * message. The finally block clears the busy state and the card progress, then refreshes.
     */
    internal fun operation(progress: String, action: () -> String) {
        if (actionJob?.isActive == true) return
        operationBusy = true
        message = progress
        actionJob = lifecycleScope.launch {
            try {
                // Assigning the message happens back on the main thread after withContext returns,
                // even though the action itself ran on IO.
                message = withContext(Dispatchers.IO) { action() }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                message = error.message ?: "Operação não concluída."
            } finally {
                // These resets run on success, on failure and on cancellation alike, so the UI can
                // never stay stuck in the busy state.
                operationBusy = false
                // A progress bar do card fica ativa só durante a transferência do APK.
                installingPackage = null
                downloadProgress = null
                // A refresh after every action picks up any installs, stopped apps or access
                // changes the action made.
                refresh()
            }
        }
    }

    /**
     * Shared by operation and launchContainer, so an install, a store request and an app open
     * never overlap.
     */
    private var actionJob: Job? = null

    /** Ativação via painel. */
    internal fun activate(code: String) {
        // Activation is guarded by operationBusy and not by actionJob. It runs in its own
        // coroutine and does not block or wait for other actions.
        if (operationBusy) return
        operationBusy = true
        message = "Consultando o painel…"
        // The device identifier is ANDROID_ID, falling back to "sem-id" when the system returns
        // null. The same rule is used again in validatePanelSession.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id"
        lifecycleScope.launch {
            try {
                // The activation request runs on IO, and its result is handled here on the main
                // thread.
                val result = withContext(Dispatchers.IO) {
                    requestActivation(code, deviceId)
                }
                val sessionId = result.licenseId
                val sessionExpiry = result.expiresAtEpochMs
                // A session is stored only when the reply is ok and carries both a license id and
                // an expiry. The plan falls back to "standard". Any other reply only shows its
                // message.
                if (result.ok && sessionId != null && sessionExpiry != null) {
                    val session = LicenseSession(
                        licenseId = sessionId,
                        deviceId = deviceId,
                        expiresAtEpochMs = sessionExpiry,
                        plan = result.plan ?: "standard",
                    )
                    LicenseGate.save(this@MainActivity, session)
                    // Marking a validation as just done stops validatePanelSession from contacting
                    // the panel again within six hours of a fresh activation.
                    lastValidationAttemptMs = System.currentTimeMillis()
                    message = result.message
                    refresh()
                    // After a successful activation the app goes home and the back stack is
                    // emptied, so back does not return to the activation screen.
                    screen = LuxScreen.Home
                    backStack.clear()
                } else {
                    message = result.message
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Diagnostics.record(
                    "activation",
                    "LOCAL_ACTIVATION_FAILED", failure = true, error = error,
                )
                message = error.message ?: "Não foi possível ativar."
            } finally {
                operationBusy = false
            }
        }
    }

    /**
     * Starts a background check of a panel license at most once every six hours, and never while
     * another check is running.
     */
    private fun validatePanelSession(session: LicenseSession) {
        // Only license ids that start with "lux-" are checked. Any other id is left alone.
        if (!session.licenseId.startsWith("lux-")) return
        val now = System.currentTimeMillis()
        // Six hours is 21_600_000 ms. For example, a session last checked five hours ago returns
        // here without any network call.
        if (validating || now - lastValidationAttemptMs < 6 * 60 * 60 * 1000L) return
        validating = true
        lastValidationAttemptMs = now
        // Sessão antiga só é revogada por rejeição explícita;
        // falha de rede mantém a sessão.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id"
        lifecycleScope.launch {
            // The fully qualified name calls the top-level function in this package. Without it,
            // the call would resolve to this member method and recurse.
            com.privomex.pro.validatePanelSession(this@MainActivity, session, deviceId)
        }
    }

    /**
     * With manual set, the dialog opens even if no new query starts. force makes a manual check
     * query again even when an update is already known.
     */
    internal fun checkForUpdate(manual: Boolean = false, force: Boolean = false) {
        if (manual) updateDialogVisible = true
        // Um único check automático por processo, repetido só após falha; a ação
        // manual pode repetir a consulta.
        if (updateChecking || updateDownloading) return
        // For example, an automatic call after a successful "no update" result returns here, while
        // one after Failed checks again.
        if (!manual && updateChecked && updateCheckResult != UpdateManager.CheckResult.Failed) return
        // Sem force, a busca manual reaproveita uma atualização já encontrada.
        if (manual && !force && updateAvailable != null) return
        // The state from the previous check, such as errors, a dismissal or a missing permission,
        // is cleared before the new result arrives.
        updateChecked = true
        updatePromptDismissed = false
        updateChecking = true
        updateError = null
        updatePermissionMissing = false
        lifecycleScope.launch {
            try {
                updateCheckResult = withContext(Dispatchers.IO) { UpdateManager.check() }
                // The dialog pops up by itself only for a mandatory update, or for a manual check
                // that found one, unless the user dismissed it while the check was running.
                if (updateAvailable?.mandatory == true ||
                    (manual && updateAvailable != null && !updatePromptDismissed)
                ) {
                    updateDialogVisible = true
                }
            } finally {
                // updateChecking is cleared even when the check throws. There is no catch here, so
                // the exception itself still propagates.
                updateChecking = false
            }
        }
    }

    /** Ao apertar "Atualizar", baixa a APK e abre o instalador.
     *  Erro de hash => nada é instalado. */
    internal fun startUpdate() {
        // Does nothing without a known update, or while a check or a download is running.
        val update = updateAvailable ?: return
        if (updateDownloading || updateChecking) return
        // Sem permissão para instalar, pede a liberação; ao voltar das
        // Configurações, o onResume dispara a instalação sozinho.
        if (!UpdateManager.canInstall(this)) {
            Diagnostics.record(
                "ota",
                "INSTALL_PERMISSION_REQUIRED",
            )
            updatePermissionMissing = true
            return
        }
        updatePermissionMissing = false
        updateError = null
        // Progress starts at 0 when the download begins and is set to 100 just before the
        // installer is handed the file.
        updateDownloading = true
        updateProgress = 0
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    startUpdateDownload(this@MainActivity, update)
                }
                updateProgress = 100
                UpdateManager.install(this@MainActivity, apk)
            } catch (mismatch: UpdateManager.HashMismatch) {
                Diagnostics.record(
                    "ota",
                    "HASH_MISMATCH", failure = true,
                )
                updateError = "O arquivo baixado não confere com o publicado. Nada foi instalado."
            } catch (rejected: UpdateManager.InPlaceUpdateRejected) {
                Diagnostics.record(
                    "ota",
                    "IN_PLACE_UPDATE_REJECTED", failure = true,
                )
                updateError = rejected.message ?: "Esta atualização não pode ser aplicada por cima."
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Diagnostics.record(
                    "ota",
                    "DOWNLOAD_FAILED", failure = true, error = error,
                )
                updateError = "Não foi possível baixar a atualização. Tente novamente."
            } finally {
                updateDownloading = false
            }
        }
    }

    /** "Mais tarde": fecha o prompt nesta sessão.
     *  Atualização obrigatória não pode ser dispensada. */
    internal fun dismissUpdate() {
        // A mandatory update cannot be dismissed, and neither can any update during its download.
        // Both cases return without changing anything.
        if (updateAvailable?.mandatory == true || updateDownloading) return
        updatePromptDismissed = true
        updateDialogVisible = false
        updateError = null
        updatePermissionMissing = false
        updateProgress = null
    }

    /** Abre a tela de permissão "Instalar apps desconhecidos". */
    internal fun openUpdateSettings() {
        // Returning from this screen is detected in onResume, which then restarts the update.
        UpdateManager.openInstallSettings(this)
    }

    /**
     * The release is looked up before the action is checked. "install" downloads into this
     * container's user, and "rotate" runs through operation. Any other action string does nothing.
     */
    internal fun onUnitv(container: VirtualContainer, action: String) {
        val release = LabAppRegistry.release(this, container.packageName)
        when (action) {
            "install" -> installUnitv(release, container.userId)

            "rotate" -> operation("Trocando o número…") {
                val pool = VirtualAppManager.rotateNumber(this, container.packageName, container.userId)
                "Número trocado. Ficha ${pool.containerId}. Toque em Abrir."
            }
        }
    }

    private fun installUnitv(release: UnitvRelease, containerUserId: Int) {
        // This is checked before installingPackage is set. If another action were running,
        // operation would refuse to start, but the card would still show a download bar.
        if (actionJob?.isActive == true) return
        // Early access is checked first, then activation. A blocked app only gets a message and
        // nothing is downloaded.
        if (earlyAccessBlocked(release.packageName)) {
            Diagnostics.record("store", "DOWNLOAD_REQUIRES_EARLY_ACCESS")
            message = "Este aplicativo está em acesso antecipado. Use " +
                "“Solicitar acesso” na Loja."
            return
        }
        // Gate de ativação: instalar/clonar só após ativar o launcher.
        if (!runCatching { LicenseGate.isAuthorized(this) }.getOrDefault(false)) {
            Diagnostics.record("store", "DOWNLOAD_REQUIRES_ACTIVATION")
            authorized = false
            navigateTo(LuxScreen.Activate)
            message = "Ative o launcher para baixar seus aplicativos."
            return
        }
        // Marks the card for the progress bar. A null progress means the transfer has not reported
        // a percentage yet.
        installingPackage = release.packageName
        downloadProgress = null
        // Download -> instalação no container. O progresso acompanha a
        // transferência pela barra da ficha (downloadProgress).
        operation("Instalando ${release.name} no LUX ISO…") {
            // The download reports progress from a background thread. Once this flag is set, later
            // callbacks are not posted, and updates already queued on the UI thread are dropped,
            // so they cannot overwrite the downloadProgress reset done in the finally block of
            // operation.
            val completed = AtomicBoolean(false)
            try {
                val apk = UnitvInstaller.download(this@MainActivity, release) { percent ->
                    if (!completed.get()) {
                        runOnUiThread {
                            if (!completed.get()) downloadProgress = percent
                        }
                    }
                }
                // The flag is set before installing, so the install step never shows a download
                // percentage.
                completed.set(true)
                UnitvInstaller.installInContainer(this@MainActivity, apk, release.packageName, containerUserId)
                "${release.name} instalado no LUX ISO. Toque em Abrir."
            } finally {
                // Impede que um progresso pendente sobrescreva o estado depois do término.
                completed.set(true)
            }
        }
    }

    /**
     * Opens an app, updating it first when the catalog says so. The order is: authorization, the
     * next frame, a catalog refresh or the offline cache, the update decision, and then open, a
     * forced update or an offered update. The finally block always clears the opening state and
     * refreshes.
     */
    internal fun launchContainer(container: VirtualContainer) {
        if (actionJob?.isActive == true) return
        operationBusy = true
        selected = container
        lastShownError = null
        opening = container
        guestUpdatePrompt = null
        guestUpdateChoice = null
        // The hint is set before the coroutine starts, so the opening screen already shows it on
        // its first frame.
        setOpeningStatus("Verificando atualizações…", null)
        actionJob = lifecycleScope.launch {
            try {
                // The license check runs on IO. If it passes, the coroutine waits for the next
                // animation frame before doing the blocking inspection.
                if (withContext(Dispatchers.IO) { LicenseGate.isAuthorized(this@MainActivity) }) {
                    // Espera o próximo frame para a tela de abertura aparecer antes
                    // do trabalho bloqueante de atualização.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        window.decorView.postOnAnimation { continuation.resume(Unit) }
                    }
                    // Renova o catálogo antes do launch. Sem rede, o launcher usa o
                    // snapshot local da Loja enquanto ele estiver dentro da janela
                    // máxima de uso offline.
                    val inspection = withContext(Dispatchers.IO) {
                        // A refresh that throws counts as not refreshed. The app is then used from
                        // the cached snapshot only if the cache age passes
                        // GuestLaunchUpdatePolicy.cacheSnapshotUsable.
                        val refreshed = runCatching {
                            RemoteStoreCatalog.refresh(this@MainActivity)
                        }.getOrDefault(false)
                        val offlineUsable = if (refreshed) {
                            true
                        } else {
                            val cacheAgeMs = runCatching {
                                RemoteStoreCatalog.cacheAgeMs(this@MainActivity)
                            }.getOrNull()
                            GuestLaunchUpdatePolicy.cacheSnapshotUsable(cacheAgeMs)
                        }
                        // An unusable catalog leads to GuestLaunchUpdate.NONE below, so the app
                        // opens as installed without any update check.
                        if (!offlineUsable) {
                            LaunchInspection(usable = false)
                        } else {
                            val expectedHash = runCatching {
                                LabAppRegistry.expectedHash(this@MainActivity, container.packageName)
                            }.getOrNull()
                            LaunchInspection(
                                usable = true,
                                release = runCatching {
                                    LabAppRegistry.release(this@MainActivity, container.packageName)
                                }.getOrNull(),
                                installed = runCatching {
                                    VirtualAppManager.installedRelease(
                                        this@MainActivity,
                                        container.packageName,
                                        container.userId,
                                    )
                                }.getOrNull(),
                                publishedSha256 = expectedHash,
                            )
                        }
                    }
                    // The policy compares the catalog release, the installed release and the
                    // published hash. Each lookup that threw arrives here as null.
                    val update = if (inspection.usable) {
                        GuestLaunchUpdatePolicy.decide(
                            inspection.release,
                            inspection.installed,
                            inspection.publishedSha256,
                        )
                    } else {
                        GuestLaunchUpdate.NONE
                    }
                    val release = inspection.release
                    when {
                        // With no update, or with no catalog release to update to, the installed
                        // version opens. MANDATORY updates without asking. Any other decision asks
                        // the user first.
                        update == GuestLaunchUpdate.NONE || release == null ->
                            openGuest(container)

                        update == GuestLaunchUpdate.MANDATORY ->
                            updateGuest(container, release, mandatory = true)

                        else -> {
                            offerGuestUpdate(container, release)
                            // Suspends here until answerGuestUpdate completes the deferred. true
                            // updates first, and false opens the current version.
                            val proceed = awaitGuestUpdateChoice()
                            if (proceed) {
                                updateGuest(container, release, mandatory = false)
                            } else {
                                openGuest(container)
                            }
                        }
                    }
                } else {
                    authorized = false
                    navigateTo(LuxScreen.Activate)
                    message = "Ative o launcher para abrir seus aplicativos."
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                message = error.message ?: "Não foi possível abrir o app."
            } finally {
                // These resets run on every outcome, cancellation included, so the opening overlay
                // and prompt never stay on screen. refresh then shows the new install state.
                operationBusy = false
                opening = null
                guestUpdatePrompt = null
                guestUpdateChoice = null
                setOpeningStatus(null, null)
                refresh()
            }
        }
    }

    /**
     * Launches the installed version on IO. An error recorded for the package takes priority over
     * the success or failure text.
     */
    private suspend fun openGuest(container: VirtualContainer) {
        setOpeningStatus("Abrindo…", null)
        val launched = withContext(Dispatchers.IO) {
            VirtualAppManager.launch(this@MainActivity, container.packageName, container.userId)
        }
        // For example, launched true with no recorded error shows the success text, while any
        // recorded error replaces it.
        message = VirtualAppManager.errorForPackage(container.packageName, container.userId)
            ?: if (launched) "${container.displayName} aberto no LUX ISO."
            else "Não foi possível abrir o app."
    }

    /**
     * An offered update is never mandatory, so the prompt starts in the CHOICE phase.
     */
    private fun offerGuestUpdate(container: VirtualContainer, release: UnitvRelease) {
        guestUpdatePrompt = GuestUpdatePrompt(
            appName = container.displayName,
            version = release.version,
            sizeBytes = release.fileSize,
            mandatory = false,
            phase = GuestUpdatePhase.CHOICE,
        )
        setOpeningStatus("Atualização disponível…", null)
    }

    /**
     * A new deferred replaces any earlier one each time, so a stale answer cannot complete a newer
     * question.
     */
    private suspend fun awaitGuestUpdateChoice(): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        guestUpdateChoice = deferred
        return deferred.await()
    }

    /**
     * Returns without doing anything when no answer is pending, so a second tap completes nothing.
     * The prompt is hidden before the waiting coroutine resumes.
     */
    internal fun answerGuestUpdate(proceed: Boolean) {
        val deferred = guestUpdateChoice ?: return
        guestUpdateChoice = null
        guestUpdatePrompt = null
        deferred.complete(proceed)
    }

    /**
     * Retries until the update succeeds or the user declines. A mandatory failure throws, and
     * launchContainer turns that into the message without opening the old version. An optional
     * failure shows the error and waits: true loops to retry, and false opens the installed
     * version.
     */
    private suspend fun updateGuest(
        container: VirtualContainer,
        release: UnitvRelease,
        mandatory: Boolean,
    ) {
        while (true) {
            try {
                applyGuestUpdate(container, release, mandatory)
                return
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Diagnostics.record(
                    "container",
                    "GUEST_UPDATE_FAILED",
                    failure = true,
                    guest = guestDiagnostic(container, release),
                    error = error,
                )
                // The original error is kept as the cause, while the user sees the fixed message.
                if (mandatory) {
                    // Atualização obrigatória: a versão anterior não é aberta.
                    throw IllegalStateException(
                        "A atualização obrigatória de ${release.name} não foi concluída. " +
                            "Nenhum dado do aplicativo foi alterado. Tente abrir novamente.",
                        error,
                    )
                }

                // The failure prompt then waits on a fresh deferred, the same way the first choice
                // did.
                showGuestUpdateFailure(container, release, error)
                val retry = awaitGuestUpdateChoice()
                if (!retry) {
                    // Só a escolha explícita do usuário abre a versão anterior.
                    openGuest(container)
                    return
                }
            }
        }
    }

    /**
     * Downloads, installs into the container's user, reloads the container list and then launches.
     * Each step updates both the prompt phase and the opening hint. Any exception leaves the loop
     * in updateGuest to decide what happens next.
     */
    private suspend fun applyGuestUpdate(
        container: VirtualContainer,
        release: UnitvRelease,
        mandatory: Boolean,
    ) {
        val appName = "${release.name} ${release.version}"
        // Starts at 0% so the dialog and the opening overlay agree before the first callback
        // arrives.
        setGuestUpdatePhase(container, release, mandatory, GuestUpdatePhase.DOWNLOADING, 0)
        setOpeningStatus("Baixando $appName… 0%", 0)
        // Same guard as in installUnitv: once the download returns or throws, queued progress
        // posts no longer change the prompt or the hint.
        val completed = AtomicBoolean(false)
        val apk = try {
            withContext(Dispatchers.IO) {
                UnitvInstaller.download(this@MainActivity, release) { percent ->
                    if (!completed.get()) {
                        runOnUiThread {
                            if (!completed.get()) {
                                guestUpdatePrompt = guestUpdatePrompt?.copy(progress = percent)
                                setOpeningStatus("Baixando $appName… $percent%", percent)
                            }
                        }
                    }
                }
            }
        } finally {
            completed.set(true)
        }

        setGuestUpdatePhase(container, release, mandatory, GuestUpdatePhase.INSTALLING, null)
        setOpeningStatus("Instalando atualização…", null)
        withContext(Dispatchers.IO) {
            UnitvInstaller.installInContainer(
                this@MainActivity,
                apk,
                release.packageName,
                container.userId,
            )
        }

        // The list is reloaded so the card shows the new version. If the container is not found,
        // the previous selection is kept.
        val refreshedContainers = withContext(Dispatchers.IO) {
            VirtualAppManager.containers(this@MainActivity)
        }
        containers = refreshedContainers
        selected = refreshedContainers.firstOrNull {
            it.packageName == container.packageName && it.userId == container.userId
        } ?: selected

        // The app is launched directly here and not through openGuest, so the message can say the
        // app was updated.
        setGuestUpdatePhase(container, release, mandatory, GuestUpdatePhase.OPENING, null)
        setOpeningStatus("Abrindo…", null)
        val launched = withContext(Dispatchers.IO) {
            VirtualAppManager.launch(this@MainActivity, container.packageName, container.userId)
        }
        message = VirtualAppManager.errorForPackage(container.packageName, container.userId)
            ?: if (launched) {
                "${container.displayName} atualizado e aberto no LUX ISO."
            } else {
                "Aplicativo atualizado, mas não foi possível abrir."
            }
        // Cleared only after a successful open. Failures leave the prompt for updateGuest to
        // replace.
        guestUpdatePrompt = null
    }

    /**
     * Builds a new prompt each time, so progress from the previous phase does not carry over.
     * INSTALLING and OPENING pass null.
     */
    private fun setGuestUpdatePhase(
        container: VirtualContainer,
        release: UnitvRelease,
        mandatory: Boolean,
        phase: GuestUpdatePhase,
        progress: Int?,
    ) {
        guestUpdatePrompt = GuestUpdatePrompt(
            appName = container.displayName,
            version = release.version,
            sizeBytes = release.fileSize,
            mandatory = mandatory,
            phase = phase,
            progress = progress,
        )
    }

    /**
     * Shows a retryable failure. mandatory is always false here, because mandatory failures throw
     * before this is reached.
     */
    private fun showGuestUpdateFailure(
        container: VirtualContainer,
        release: UnitvRelease,
        error: Exception,
    ) {
        // The local name shadows the message property, which is why the property is written as
        // this.message below.
        val message = readableGuestUpdateError(error)
        guestUpdatePrompt = GuestUpdatePrompt(
            appName = container.displayName,
            version = release.version,
            sizeBytes = release.fileSize,
            mandatory = false,
            phase = GuestUpdatePhase.FAILED,
            error = message,
        )
        setOpeningStatus("Atualização não concluída", null)
        this.message = message
    }

    /**
     * Keeps short, plain error texts and replaces anything technical with a generic retry message.
     */
    private fun readableGuestUpdateError(error: Exception): String {
        val raw = error.message?.trim().orEmpty()
        // Technical means empty, longer than 160 characters, or containing a slash, a backslash or
        // a newline. For example, "Sem conexão" is kept, while a message with a file path becomes
        // the generic text.
        val looksTechnical = raw.isEmpty() ||
            raw.length > 160 ||
            raw.any { it == '/' || it == '\\' || it == '\n' }
        return if (looksTechnical) {
            "Não foi possível atualizar o aplicativo. Tente novamente."
        } else {
            raw
        }
    }

    /**
     * Builds the guest payload recorded with GUEST_UPDATE_FAILED, containing package, user and
     * version fields.
     */
    private fun guestDiagnostic(
        container: VirtualContainer,
        release: UnitvRelease,
    ): JSONObject = JSONObject()
        .put("schema", 1)
        .put("packageName", container.packageName)
        .put("userId", container.userId)
        .put("appVersionName", release.version)
        .put("appVersionCode", release.versionCode).apply {
            // apkSha256 is added only when the registry lookup succeeds and returns a value.
            val expectedHash = runCatching {
                LabAppRegistry.expectedHash(this@MainActivity, container.packageName)
            }.getOrNull()
            if (expectedHash != null) {
                put("apkSha256", expectedHash)
            }
        }

    /**
     * Updates the overlay text and progress. A non-null hint also becomes the message. A null hint
     * leaves the message unchanged.
     */
    internal fun setOpeningStatus(hint: String?, progress: Int?) {
        openingHint = hint
        openingProgress = progress
        hint?.let { message = it }
    }

    /**
     * Draws edge-to-edge with the system bars hidden. A swipe shows the bars only for a moment.
     */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Mantém a tela ligada enquanto o launcher está visível.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Pushes the current screen onto the back stack and switches screens. Opening the Apps screen
     * resets the store-access throttle, so the next refresh fetches fresh statuses.
     */
    internal fun navigateTo(destination: LuxScreen) {
        // Navigating to the screen already shown is ignored, so the back stack never gets a
        // duplicate entry.
        if (screen == destination) return
        backStack.add(screen)
        screen = destination
        if (destination == LuxScreen.Apps) {
            lastStoreAccessAttemptMs = 0
        }
        // The diagnostics category follows the destination: "store" for Apps, "activation" for
        // Activate, and "home" for anything else.
        Diagnostics.record(
            when (destination) {
                LuxScreen.Apps -> "store"
                LuxScreen.Activate -> "activation"
                else -> "home"
            },
            "SCREEN_OPENED",
        )
        // Clears the previous screen's message so it does not carry over to the new screen.
        message = null
    }

    /**
     * Opens the help dialog unless the activity is finishing or destroyed, or a dialog is already
     * showing.
     */
    internal fun openDiagnostics() {
        if (isFinishing || isDestroyed) return
        if (diagnosticsDialog?.isShowing == true) return
        // Before storage is granted the source is always "setup", whatever screen is stored. After
        // that it follows the current screen.
        val source = if (!storageReady) {
            "setup"
        } else {
            when (screen) {
                LuxScreen.Home -> "home"
                LuxScreen.Apps -> "store"
                LuxScreen.Activate -> "activation"
            }
        }
        Diagnostics.record(source, "HELP_OPENED")
        // The name in the lambda refers to the dialog itself. It is kept in the field so onDestroy
        // can dismiss it.
        diagnosticsDialog = DiagnosticsDialog(this).also { dismiss ->
            dismiss.show()
        }
    }

    // Observa instalações e remoções de pacotes para atualizar a lista.
    private fun registerPackageWatcher() {
        // Any matching package broadcast calls refresh, which cancels a reload already running, so
        // bursts of broadcasts do not start overlapping reloads.
        receiver = PackageChangeReceiver { refresh() }
            .also { observer ->
                val filter = IntentFilter()
                PackageChangeReceiver.actions.forEach { action -> filter.addAction(action) }
                // Intents that carry a data URI match only filters that declare its scheme.
                // Without this line the actions above would never be delivered.
                filter.addDataScheme(PackageChangeReceiver.dataScheme())
                if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.TIRAMISU
                ) {
                    // On API 33 and later an explicit export flag is passed, and the receiver is
                    // not exported. Older versions use the two-argument call.
                    registerReceiver(
                        observer,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    registerReceiver(observer, filter)
                }
            }
    }
}
