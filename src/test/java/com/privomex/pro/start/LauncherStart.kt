package com.privomex.pro.start

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import com.privomex.pro.app.Screens
import com.privomex.pro.data.network.PanelApiClient
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.domain.diagnostics.DiagnosticRuntime
import com.privomex.pro.domain.unitv.RemoteStoreCatalog
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.CatalogServer
import servers.PanelServer
import servers.ReportsServer
import servers.UpdateServer

/**
 * The start: LuxApp, then MainActivity created, started and resumed under Robolectric as Android
 * would, with the stand-in servers running on this machine and the settings pointing the app at
 * them. Writes target/start/screen.png and prints the texts on screen.
 * -Dlux.storage=granted starts as if the user had granted all-files access in Android's settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LauncherStart {
    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        PanelServer(0).use { panel -> UpdateServer(0).use { updates -> CatalogServer(0).use { catalog -> ReportsServer(0).use { reports ->
            System.setProperty(PanelApiClient.PANEL_URL_SETTING, panel.baseUrl())
            PanelApiClient.useBaseUrl(panel.baseUrl())
            System.setProperty(UpdateManager.UPDATES_URL_SETTING, updates.baseUrl())
            System.setProperty(RemoteStoreCatalog.CATALOG_URL_SETTING, catalog.baseUrl())
            System.setProperty(DiagnosticRuntime.REPORTS_URL_SETTING, reports.baseUrl())
            Screens.frames()
        TestDevice.grantStorage(app, granted = System.getProperty("lux.storage") == "granted")

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Screens.settle(activity, 3_000)
            val shot = File("target/start/screen.png").apply { parentFile.mkdirs() }
            Screens.draw(activity.window.decorView)!!.compress(Bitmap.CompressFormat.PNG, 100, shot.outputStream())
            val texts = Screens.texts(activity).filter(String::isNotBlank)
            println("LUX ISO on screen (${shot.path}):")
            texts.forEach { println("  $it") }
            assertTrue(texts.toString(), texts.isNotEmpty())
        } } } }
    }
}
