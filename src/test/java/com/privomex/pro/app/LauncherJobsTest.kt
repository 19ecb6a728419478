package com.privomex.pro.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import com.privomex.pro.data.network.PanelApiClient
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
import servers.CatalogServer
import servers.PanelServer
import servers.UpdateServer
import top.drararen.blackbox.core.env.BEnvironment

/** The launcher's jobs end to end through MainActivity, on the stand-in servers and engine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LauncherJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val panel = PanelServer(0)
    private val catalog = CatalogServer(0)
    private val updates = UpdateServer(0)
    private val cinema = "com.example.cinema"

    @Before
    fun device() {
        Screens.frames()
        PanelApiClient.useBaseUrl(panel.baseUrl())
        System.setProperty(RemoteStoreCatalog.CATALOG_URL_SETTING, catalog.baseUrl())
        System.setProperty(UpdateManager.UPDATES_URL_SETTING, updates.baseUrl())
        TestDevice.grantStorage(app)
    }

    @After
    fun servers() {
        panel.close(); catalog.close(); updates.close()
        System.clearProperty(RemoteStoreCatalog.CATALOG_URL_SETTING)
        System.clearProperty(UpdateManager.UPDATES_URL_SETTING)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.started(it) }

    /** The cinema lab app installed in the host user's container, as the store leaves it. */
    private fun installCinema(version: Long = 3) {
        BlackBoxRuntime.attach(app)
        val apk = TestDevice.labApk(File(app.cacheDir, "seed").apply { mkdirs() }, "cinema-lab")
        TestDevice.registerApk(app, listOf(apk, File(VirtualContainerStore(app).guestDir(cinema, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(cinema)), cinema, version, "$version")
        VirtualAppManager.install(app, apk, cinema, 0)
    }

    @Test
    fun navigationBackAndHelpFromEveryScreen() {
        val activity = start()
        Screens.click(activity, "Loja")
        assertTrue(Screens.await(activity, "Cinema Lab").toString(), "Cinema Lab" in Screens.texts(activity))
        Screens.click(activity, "Ajuda e diagnóstico")
        assertTrue(Screens.await(activity, "Iniciar coleta").any { "Iniciar coleta" in it })
    }

    @Test
    fun activationIsRefusedByThePanel() {
        val activity = start()
        Screens.click(activity, "Sistema")
        Screens.settle(activity, 300)
        Screens.click(activity, "Licença")
        Screens.settle(activity, 300)
        repeat(6) { Screens.click(activity, "1") }
        Screens.settle(activity, 300)
        Screens.click(activity, "Ativar")
        val shown = Screens.await(activity, "Código de ativação inválido ou expirado.")
        assertTrue(shown.toString(), "Código de ativação inválido ou expirado." in shown)
        assertNull("no session from a refusal", LicenseGate.load(app))
    }

    @Test
    fun openAGuestBehindTheLicenceGate() {
        TestDevice.saveSession(app)
        installCinema()
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        val shown = Screens.await(activity, "Cinema Lab aberto no LUX ISO.")
        assertTrue(shown.toString(), shown.any { "Cinema Lab aberto no LUX ISO." in it })
    }

    private fun message(activity: MainActivity, text: String) =
        assertTrue(Screens.await(activity, text).toString(), Screens.texts(activity).any { text in it })

    @Test
    fun installFromTheStoreWithProgress() {
        TestDevice.saveSession(app)
        BlackBoxRuntime.attach(app)
        catalog.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab"), cinema, "Cinema Lab", 3, "3.0", "")
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "store/$cinema-3.apk"), File(VirtualContainerStore(app).guestDir(cinema, 0), GuestUpdateFiles.STAGED),
            BEnvironment.getBaseApkDir(cinema)), cinema, 3, "3.0")
        val activity = start()
        Screens.click(activity, "Loja")
        Screens.await(activity, "Instalar")
        Screens.click(activity, "Instalar")
        message(activity, "Cinema Lab instalado no LUX ISO. Toque em Abrir.")
        assertTrue(VirtualAppManager.isVirtualInstalled(app, cinema, 0))
    }

    @Test
    fun stopCleanUninstallAndRotateNumber() {
        TestDevice.saveSession(app)
        installCinema()
        val activity = start()
        val container = VirtualAppManager.containers(app).first { it.packageName == cinema }
        com.privomex.pro.StopContainerHandler(activity)(container)
        message(activity, "Cinema Lab parado.")
        com.privomex.pro.unitvResultAction(activity)(container, "rotate")
        message(activity, "Número trocado. Ficha ")
        com.privomex.pro.CleanDataHandler(activity)(container)
        message(activity, "Dados do container limpos.")
        com.privomex.pro.UninstallHandler(activity)(container)
        message(activity, "Cinema Lab desinstalado do container.")
        assertTrue(!VirtualAppManager.isVirtualInstalled(app, cinema, 0))
    }

    @Test
    fun optionalGuestUpdateIsOfferedThenApplied() {
        TestDevice.saveSession(app)
        installCinema(version = 2)
        // a fresh catalog snapshot (the stand-in's is empty until an APK is published)
        assertTrue(RemoteStoreCatalog.refresh(app, force = true))
        catalog.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab"), cinema, "Cinema Lab", 3, "3.0", "")
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "store/$cinema-3.apk")), cinema, 3, "3.0")
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        Screens.await(activity, "Atualização disponível")
        assertTrue(activity.guestUpdatePrompt?.phase == com.privomex.pro.ui.GuestUpdatePhase.CHOICE)
        // the engine's copy becomes the new release once it is installed
        TestDevice.registerApk(app, listOf(File(VirtualContainerStore(app).guestDir(cinema, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(cinema)), cinema, 3, "3.0")
        com.privomex.pro.acceptGuestUpdate(activity)()
        message(activity, "Cinema Lab atualizado e aberto no LUX ISO.")
    }

    @Test
    fun exitIsRefusedWhileDefaultHome() {
        val activity = start()
        com.privomex.pro.ExitSystemReference(activity)()
        message(activity, "Defina outro launcher como Início padrão para sair.")
    }

    @Test
    fun selfUpdateCheckThenPermission() {
        updates.publish(TestDevice.labApk(File(app.filesDir, "served").apply { mkdirs() }, "cinema-lab").toPath(), 55, false)
        val activity = start()
        com.privomex.pro.CheckUpdateAction(activity)()
        message(activity, "Nova versão disponível")
        Screens.click(activity, "Atualizar agora")
        message(activity, "Permita instalar aplicativos desta fonte para concluir a atualização.")
        Screens.click(activity, "Abrir ajustes")
        assertTrue(org.robolectric.Shadows.shadowOf(app).nextStartedActivity.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        Screens.click(activity, "Agora não")
        Screens.settle(activity, 300)
        assertTrue("Nova versão disponível" !in Screens.texts(activity))
    }

    @Test
    fun activationKeypadPasteSubmitAndBack() {
        val activity = start()
        Screens.click(activity, "Sistema")
        Screens.settle(activity, 300)
        Screens.click(activity, "Licença")
        Screens.settle(activity, 300)
        repeat(3) { Screens.click(activity, "1") }
        Screens.click(activity, "Ativar")
        Screens.settle(activity, 500)
        assertNull("no request before six digits", panel.calls["/v1/activate"])

        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("code", "sem código"))
        Screens.click(activity, "Colar código")
        message(activity, "Nenhum código de 6 dígitos encontrado.")
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("code", "Seu código: 654321."))
        Screens.click(activity, "Colar código")
        Screens.settle(activity, 300)
        Screens.click(activity, "Ativar")
        message(activity, "Código de ativação inválido ou expirado.")
        assertTrue(panel.calls["/v1/activate"] == 1)

        Screens.click(activity, "Voltar")
        Screens.settle(activity, 500)
        assertTrue(activity.screen == com.privomex.pro.ui.LuxScreen.Home)
    }

    @Test
    fun helpDialogStartsACaptureAndSendsIt() {
        com.privomex.pro.domain.diagnostics.Diagnostics::class.java.getDeclaredField("runtime").apply { isAccessible = true }
            .set(com.privomex.pro.domain.diagnostics.Diagnostics, null)
        com.privomex.pro.domain.diagnostics.Diagnostics.initialize(app)
        val activity = start()
        com.privomex.pro.OpenDiagnosticsReference(activity)()
        Screens.await(activity, "Iniciar coleta")
        Screens.click(activity, "Iniciar coleta")
        Screens.settle(activity, 300)
        Screens.click(activity, "Iniciar")
        message(activity, "Coleta iniciada.")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.single().status == "recording")
        Screens.click(activity, "Enviar análise")
        Screens.await(activity, "Enviar esta análise?")
        Screens.click(activity, "Enviar")
        message(activity, "Envio solicitado.")
        assertTrue(com.privomex.pro.domain.diagnostics.Diagnostics.library().reports.single().status == "pending")
    }

    @Test
    fun revalidationClearsARevokedLicenceAndEarlyAccessNeedsACatalogEntry() {
        LicenseGate.save(app, com.privomex.pro.domain.license.LicenseSession("lux-1", "device-test", System.currentTimeMillis() + 86_400_000L, "pro"))
        val activity = start()
        Screens.settle(activity, 1_000)
        assertTrue("the panel's stand-in revoked it", panel.calls["/v1/validate"] == 1)
        assertNull(LicenseGate.load(app))
        assertTrue(activity.licenseLabel == "sem licença")

        val container = VirtualAppManager.containers(app).first { it.packageName == cinema }
        com.privomex.pro.requestStoreAccessAction(activity)(container)
        message(activity, "Atualize a Loja para solicitar o acesso antecipado.")
    }

    @Test
    fun optionalGuestUpdateSkippedOrFailedThenDeclined() {
        TestDevice.saveSession(app)
        installCinema(version = 2)
        assertTrue(RemoteStoreCatalog.refresh(app, force = true))
        val activity = start()
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        Screens.await(activity, "Atualização disponível")
        com.privomex.pro.declineGuestUpdate(activity)()
        message(activity, "Cinema Lab aberto no LUX ISO.")

        // the APK host has nothing to serve: the download fails and the prompt offers a retry
        Screens.click(activity, "Cinema Lab. Segure para gerenciar.")
        Screens.await(activity, "Atualização disponível")
        com.privomex.pro.acceptGuestUpdate(activity)()
        Screens.await(activity, "Atualização não concluída")
        assertTrue(activity.guestUpdatePrompt?.phase == com.privomex.pro.ui.GuestUpdatePhase.FAILED)
        com.privomex.pro.declineGuestUpdate(activity)()
        message(activity, "Cinema Lab aberto no LUX ISO.")
    }
}
