/*
 * End-to-end Robolectric tests that start MainActivity and drive it by clicks, long presses, typed
 * text and direct calls to its actions. The checks cover the messages it shows, the local servers'
 * call counts and the state left in VirtualAppManager, LicenseGate, Diagnostics and preferences.
 * Each test instance builds its own StandIns, which point every host setting at local panel,
 * catalog, update and report servers, and @After closes them. Storage access is granted before
 * every test. Guest apps come from installLab, and licences from a saved session; both are set
 * before start() so the first screen already reflects them.
 */
package com.privomex.pro.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.domain.license.LicenseGate
import com.privomex.pro.domain.unitv.RemoteStoreCatalog
import com.privomex.pro.domain.virtual.BlackBoxRuntime
import com.privomex.pro.domain.virtual.GuestUpdateFiles
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainerStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import top.drararen.blackbox.core.env.BEnvironment

/** The launcher's jobs end to end through MainActivity, on the stand-in servers and engine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LauncherJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val standIns = TestDevice.StandIns()
    private val panel = standIns.panel
    private val catalog = standIns.catalog
    private val updates = standIns.updates
    /**
     * Package of the cinema lab app. It is installLab's default and the package published to the
     * catalog.
     */
    private val cinema = "com.example.cinema"

    @Before
    fun device() {
        Screens.frames()
        TestDevice.grantStorage(app)
    }

    @After
    fun servers() = standIns.close()

    /**
     * Runs the full setup lifecycle, then passes the activity to Screens.started before any
     * interaction.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.started(it) }

    /** A lab app (the cinema one unless told) installed in the host user's container, as the store leaves it. */
    private fun installLab(version: Long = 3, packageName: String = cinema, asset: String = "cinema-lab") {
        // The engine is attached before the install, and BEnvironment paths are read in the next
        // lines.
        BlackBoxRuntime.attach(app)
        val apk = TestDevice.labApk(File(app.cacheDir, "seed").apply { mkdirs() }, asset)
        // The same package info is registered for three paths: the seed copy, the staged-update
        // file in the guest's container dir and the engine's base APK location. Whichever of them
        // is parsed, it reports this package and version.
        TestDevice.registerApk(app, listOf(apk, File(VirtualContainerStore(app).guestDir(packageName, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(packageName)), packageName, version, "$version")
        // Installs into user 0, the same user the container dir above is looked up for.
        VirtualAppManager.install(app, apk, packageName, 0)
    }

    @Test
    fun openAGuestBehindTheLicenceGate() {
        // With a saved session the tile opens the guest. Without one, as in
        // activationKeypadPasteSubmitAndBack, its label reads as locked.
        TestDevice.saveSession(app)
        installLab()
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        val shown = Screens.await(activity, "Cinema Lab aberto no LUX ISO.")
        assertTrue(shown.toString(), shown.any { "Cinema Lab aberto no LUX ISO." in it })
        // single() fails unless exactly one OpeningAppDialog was shown during the open.
        val opening = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<com.privomex.launcher.ui.OpeningAppDialog>().single()
        val title = ArrayList<android.view.View>().also { opening.window!!.decorView.findViewsWithText(it, "Abrindo Cinema Lab", android.view.View.FIND_VIEWS_WITH_TEXT) }
        // The dialog is no longer showing, but its window still holds the "Abrindo Cinema Lab"
        // title. This shows it appeared and was then dismissed.
        assertTrue("the opening overlay came and went", !opening.isShowing && title.isNotEmpty())
    }

    /**
     * Waits for the text, then requires some visible text to contain it. Because it matches by
     * containment, a prefix or fragment is enough. The await result only feeds the failure
     * message.
     */
    private fun message(activity: MainActivity, text: String) =
        assertTrue(Screens.await(activity, text).toString(), Screens.texts(activity).any { text in it })

    @Test
    fun installFromTheStoreWithProgress() {
        TestDevice.saveSession(app)
        BlackBoxRuntime.attach(app)
        // Serves the cinema lab APK from the catalog server as version 3.
        catalog.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab"), cinema, "Cinema Lab", 3, "3.0", "")
        // Registers the cache path store/com.example.cinema-3.apk along with both install paths,
        // so every copy that gets parsed reports version 3.
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "store/$cinema-3.apk"), File(VirtualContainerStore(app).guestDir(cinema, 0), GuestUpdateFiles.STAGED),
            BEnvironment.getBaseApkDir(cinema)), cinema, 3, "3.0")
        val activity = start()
        Screens.click(activity, "Loja")
        message(activity, "Instalar")
        Screens.click(activity, "Instalar")
        message(activity, "Cinema Lab instalado no LUX ISO. Toque em Abrir.")
        assertTrue(VirtualAppManager.isVirtualInstalled(app, cinema, 0))
    }

    @Test
    fun appManagementFromALongPressOnTheTile() {
        TestDevice.saveSession(app)
        installLab()
        val activity = start()
        // Each action starts with a long press on the tile and a wait for the management title,
        // then picks the action and waits for its result message.
        fun manage(action: String, result: String) {
            Screens.click(activity, "Cinema Lab. Segure para gerenciar.", long = true)
            message(activity, "GERENCIAR APLICATIVO")
            Screens.click(activity, action)
            message(activity, result)
        }
        manage("Parar", "Cinema Lab parado.")
        // Only the start of the result is matched, since message checks by containment.
        manage("Resolver problemas", "Número trocado. Ficha ")
        // Creates a shared_prefs folder in the guest's data dir so that clearing data has
        // something visible to remove.
        val prefs = File(BEnvironment.getDataDir(cinema, 0), "shared_prefs").apply { mkdirs() }
        manage("Limpar dados", "Dados do container limpos.")
        assertTrue("the guest's data is gone", !prefs.exists())
        manage("Desinstalar", "Cinema Lab desinstalado do container.")
        assertTrue(!VirtualAppManager.isVirtualInstalled(app, cinema, 0))
    }

    @Test
    fun storeHeroCategoriesSearchDetailsAndOpen() {
        TestDevice.saveSession(app)
        installLab()
        // A second lab app, at version 7 in its own package, so the store holds two apps. One of
        // them, Leitura, is filed under Utilitários.
        installLab(7, "com.privomex.leitura", "reader-lab")
        val activity = start()
        Screens.click(activity, "Loja")
        message(activity, "APP EM DESTAQUE")
        Screens.click(activity, "Utilitários")
        // The Utilitários filter shows one app, and it is Leitura.
        message(activity, "01 app")
        assertTrue(Screens.texts(activity).toString(), "Leitura" in Screens.texts(activity))

        Screens.click(activity, "Buscar")
        Screens.settle(activity, 300)
        Screens.type(activity, "nada assim")
        Screens.click(activity, "Buscar")
        message(activity, "Nenhum aplicativo nesta seleção")
        Screens.click(activity, "Ver todos os apps")
        message(activity, "02 apps")

        Screens.click(activity, "Detalhes")
        message(activity, "INSTALADO NO LUX ISO")
        Screens.click(activity, "Voltar")
        Screens.settle(activity, 300)
        Screens.click(activity, "Abrir")
        // The leading space matches whichever app name comes before it.
        message(activity, " aberto no LUX ISO.")
    }

    @Test
    fun optionalGuestUpdateIsOfferedThenApplied() {
        TestDevice.saveSession(app)
        // Version 2 is installed so the catalog's version 3 is newer.
        installLab(version = 2)
        // a fresh catalog snapshot (the stand-in's is empty until an APK is published)
        assertTrue(RemoteStoreCatalog.refresh(app, force = true))
        catalog.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab"), cinema, "Cinema Lab", 3, "3.0", "")
        // Only the download path reports version 3 for now. The install paths are given version 3
        // just before the update is accepted.
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "store/$cinema-3.apk")), cinema, 3, "3.0")
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        message(activity, "Atualização disponível")
        // The prompt waits in its CHOICE phase for accept or decline.
        assertTrue(activity.guestUpdatePrompt?.phase == com.privomex.pro.ui.GuestUpdatePhase.CHOICE)
        // the engine's copy becomes the new release once it is installed
        TestDevice.registerApk(app, listOf(File(VirtualContainerStore(app).guestDir(cinema, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(cinema)), cinema, 3, "3.0")
        // acceptGuestUpdate returns an action, and the trailing () runs it at once.
        com.privomex.pro.acceptGuestUpdate(activity)()
        message(activity, "Cinema Lab atualizado e aberto no LUX ISO.")
    }

    @Test
    fun systemMenuRunsEachAction() {
        // No session is saved, and the system menu is reached without one.
        val activity = start()
        fun menu(row: String) {
            Screens.click(activity, "Sistema")
            Screens.settle(activity, 300)
            Screens.click(activity, row)
            Screens.settle(activity, 300)
        }
        menu("Estilo da Home")
        Screens.click(activity, "Minimalista")
        // Choosing Minimalista stores style 2. The default of 1 is read only when the key is
        // absent.
        assertTrue(app.getSharedPreferences("lux-clean-home", 0).getInt("style", 1) == 2)
        menu("Atualizações")
        message(activity, "ATUALIZAÇÕES DO LUX ISO")
        Screens.click(activity, "Voltar")
        menu("Ajuda e diagnóstico")
        message(activity, "Iniciar coleta")
        Screens.click(activity, "Fechar ajuda e diagnóstico")
        menu("Sair")
        // "Sair" does not close the launcher. It explains how to replace it as the default Home
        // app.
        message(activity, "Defina outro launcher como Início padrão para sair.")
        menu("Loja")
        // The Loja row switches the screen to LuxScreen.Apps.
        assertTrue(activity.screen == com.privomex.pro.ui.LuxScreen.Apps)
    }

    @Test
    fun selfUpdateDialogWhileCheckingThenFailedThenCurrent() {
        val activity = start()
        // The check connects to a socket that never answers, so "Buscando novidades…" stays on
        // screen. When use closes the socket, the pending connection is reset and the dialog turns
        // to "Não foi possível verificar".
        TestDevice.silentServer().use { silent ->
            System.setProperty(UpdateManager.UPDATES_URL_SETTING, "http://127.0.0.1:${silent.localPort}")
            com.privomex.pro.CheckUpdateAction(activity)()
            message(activity, "Buscando novidades…")
        }
        message(activity, "Não foi possível verificar")
        System.setProperty(UpdateManager.UPDATES_URL_SETTING, updates.baseUrl())
        Screens.click(activity, "Tentar novamente")
        message(activity, "Tudo atualizado")
        // Publishes version 55 with its flag set to true. The next check then reports "Atualização
        // necessária", and neither "Agora não" nor "Voltar" is offered.
        updates.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab").toPath(), 55, true)
        Screens.click(activity, "Verificar novamente")
        message(activity, "Atualização necessária")
        assertTrue("a mandatory update cannot be put off", listOf("Agora não", "Voltar").none(Screens.texts(activity)::contains))
    }

    @Test
    fun guestUpdatePromptShowsEachPhase() {
        val activity = start()
        fun show(phase: com.privomex.pro.ui.GuestUpdatePhase, mandatory: Boolean = false, progress: Int? = null): List<String> {
            // Assigns the prompt state directly, bypassing any download, so each phase's texts can
            // be checked on their own.
            activity.guestUpdatePrompt = com.privomex.pro.ui.GuestUpdatePrompt("Cinema Lab", "3.0", 549, mandatory, phase, progress)
            Screens.settle(activity, 300)
            return Screens.texts(activity)
        }
        show(com.privomex.pro.ui.GuestUpdatePhase.CHOICE, mandatory = true).let {
            // For a mandatory update the skip choice is absent but "Atualizar e abrir" is present.
            assertTrue(it.toString(), "Pular desta vez" !in it && "Atualizar e abrir" in it)
        }
        show(com.privomex.pro.ui.GuestUpdatePhase.DOWNLOADING, mandatory = true, progress = 40).let {
            assertTrue(it.toString(), "Baixando e conferindo… 40%" in it && "Esta versão é obrigatória para abrir o aplicativo." in it && "Atualizar e abrir" !in it)
        }
        show(com.privomex.pro.ui.GuestUpdatePhase.INSTALLING).let { assertTrue(it.toString(), "Instalando atualização…" in it) }
        show(com.privomex.pro.ui.GuestUpdatePhase.OPENING).let { assertTrue(it.toString(), "Tudo pronto. Abrindo o aplicativo." in it) }
        // Clearing the state must remove the prompt from the screen.
        activity.guestUpdatePrompt = null
        Screens.settle(activity, 300)
        assertTrue("the prompt goes with its state", "ATUALIZAÇÃO DO APLICATIVO" !in Screens.texts(activity))
    }

    @Test
    fun helpDialogSummaryClearHistoryAndCancel() {
        // Resets the process's Diagnostics runtime so reports from earlier tests are not counted.
        TestDevice.freshDiagnostics(app)
        com.privomex.pro.domain.diagnostics.Diagnostics.startCapture()
        Thread.sleep(5)
        com.privomex.pro.domain.diagnostics.Diagnostics.newAnalysis()
        val activity = start()
        com.privomex.pro.OpenDiagnosticsReference(activity)()
        message(activity, "Resumo")
        // Between Limpar histórico and Cancelar coleta, the library goes from one saved report to
        // none.
        Screens.click(activity, "Resumo")
        message(activity, "Resumo da análise")
        Screens.click(activity, "Entendi")
        Screens.settle(activity, 300)
        Screens.click(activity, "Limpar histórico")
        Screens.settle(activity, 300)
        Screens.click(activity, "Limpar")
        message(activity, "Histórico antigo removido deste aparelho.")
        message(activity, "1 análise salva")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.size == 1)
        Screens.click(activity, "Cancelar")
        Screens.settle(activity, 300)
        Screens.click(activity, "Cancelar coleta")
        message(activity, "Análise removida deste aparelho.")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.isEmpty())
    }

    @Test
    fun selfUpdateCheckPermissionThenInstaller() {
        // Publishes version 55 with its flag false, so the dialog offers "Atualizar agora" and
        // later "Agora não".
        updates.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab").toPath(), 55, false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { Screens.started(it) }
        com.privomex.pro.CheckUpdateAction(activity)()
        message(activity, "Nova versão disponível")
        Screens.click(activity, "Atualizar agora")
        message(activity, "Permita instalar aplicativos desta fonte para concluir a atualização.")
        Screens.click(activity, "Abrir ajustes")
        // Without install permission, "Abrir ajustes" starts the system screen for unknown app
        // sources.
        assertTrue(org.robolectric.Shadows.shadowOf(app).nextStartedActivity.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        // the user allows this source and comes back: the verified download goes to the system installer
        val packages = org.robolectric.Shadows.shadowOf(app.packageManager)
        // Now installs from this source are allowed.
        packages.setCanRequestPackageInstalls(true)
        // The running app is marked as signed by the lab signer, the same signer registered for
        // the downloaded 55.apk in the next line.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = TestDevice.signedBy()
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "55.apk")), app.packageName, 55, "55")
        // Pausing and resuming acts as the return from settings. After that, the downloaded file
        // is handed to the installer.
        controller.pause().resume()
        var installer: android.content.Intent? = null
        // Polls until an activity start is recorded and keeps that intent. It must be an
        // ACTION_VIEW for the package-archive type.
        Screens.until(activity) { org.robolectric.Shadows.shadowOf(app).nextStartedActivity?.also { installer = it } != null }
        assertTrue(installer.toString(), installer?.action == android.content.Intent.ACTION_VIEW && installer?.type == "application/vnd.android.package-archive")
        Screens.click(activity, "Agora não")
        Screens.settle(activity, 300)
        assertTrue("Nova versão disponível" !in Screens.texts(activity))
    }

    @Test
    fun activationKeypadPasteSubmitAndBack() {
        installLab()
        val activity = start()
        Screens.click(activity, "Cinema Lab — bloqueado. Ative o launcher.. Segure para gerenciar.")
        Screens.settle(activity, 300)
        assertTrue("a locked tile leads to the activation", activity.screen == com.privomex.pro.ui.LuxScreen.Activate)
        // Three digits only. The assertion below shows that Ativar sends no request to the panel
        // with fewer than six.
        repeat(3) { Screens.click(activity, "1") }
        Screens.click(activity, "Ativar")
        Screens.settle(activity, 500)
        assertNull("no request before six digits", panel.calls["/v1/activate"])

        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)!!
        // Text holding no six-digit code is rejected with a message.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("code", "sem código"))
        Screens.click(activity, "Colar código")
        message(activity, "Nenhum código de 6 dígitos encontrado.")
        // The six digits are taken out of the surrounding text. The panel rejects them, and
        // exactly one activate call is recorded.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("code", "Seu código: 654321."))
        Screens.click(activity, "Colar código")
        Screens.settle(activity, 300)
        Screens.click(activity, "Ativar")
        message(activity, "Código de ativação inválido ou expirado.")
        assertTrue(panel.calls["/v1/activate"] == 1)

        Screens.click(activity, "Voltar")
        Screens.settle(activity, 500)
        // Voltar from the activation screen returns to LuxScreen.Home.
        assertTrue(activity.screen == com.privomex.pro.ui.LuxScreen.Home)
    }

    @Test
    fun helpDialogStartsACaptureAndSendsIt() {
        TestDevice.freshDiagnostics(app)
        val activity = start()
        com.privomex.pro.OpenDiagnosticsReference(activity)()
        message(activity, "Iniciar coleta")
        Screens.click(activity, "Iniciar coleta")
        Screens.settle(activity, 300)
        Screens.click(activity, "Iniciar")
        message(activity, "Coleta iniciada.")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.single().status == "recording")
        Screens.click(activity, "Enviar análise")
        message(activity, "Enviar esta análise?")
        Screens.click(activity, "Enviar")
        message(activity, "Envio solicitado.")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.single().status == "pending")
    }

    @Test
    fun revalidationClearsARevokedLicenceAndEarlyAccessNeedsACatalogEntry() {
        // The session id is lux-1. The assertions below expect one validate call on start and then
        // no saved licence.
        LicenseGate.save(app, com.privomex.pro.domain.license.LicenseSession("lux-1", "device-test", System.currentTimeMillis() + 86_400_000L, "pro"))
        val activity = start()
        // A full second lets the revalidation started on launch finish before the checks.
        Screens.settle(activity, 1_000)
        assertTrue("the panel's stand-in revoked it", panel.calls["/v1/validate"] == 1)
        assertNull(LicenseGate.load(app))
        assertTrue(activity.licenseLabel == "sem licença")

        val container = VirtualAppManager.containers(app).first { it.packageName == cinema }
        // requestStoreAccessAction returns a function of the container. With no catalog entry for
        // the app, it asks the user to refresh the store.
        com.privomex.pro.requestStoreAccessAction(activity)(container)
        message(activity, "Atualize a Loja para solicitar o acesso antecipado.")
    }

    @Test
    fun optionalGuestUpdateSkippedOrFailedThenDeclined() {
        TestDevice.saveSession(app)
        installLab(version = 2)
        // The catalog is refreshed while no APK is published.
        assertTrue(RemoteStoreCatalog.refresh(app, force = true))
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        message(activity, "Atualização disponível")
        // Declining opens the app at its installed version.
        com.privomex.pro.declineGuestUpdate(activity)()
        message(activity, "Cinema Lab aberto no LUX ISO.")

        // the APK host has nothing to serve: the download fails and the prompt offers a retry
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        message(activity, "Atualização disponível")
        com.privomex.pro.acceptGuestUpdate(activity)()
        // The failed download moves the prompt to FAILED, which offers "Pular e abrir".
        message(activity, "Pular e abrir")
        assertTrue(activity.guestUpdatePrompt?.phase == com.privomex.pro.ui.GuestUpdatePhase.FAILED)
        // Declining from FAILED also opens the app at its installed version.
        com.privomex.pro.declineGuestUpdate(activity)()
        message(activity, "Cinema Lab aberto no LUX ISO.")
    }
}
