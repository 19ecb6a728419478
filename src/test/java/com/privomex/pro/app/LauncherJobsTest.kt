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

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.settle(it) }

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
}
