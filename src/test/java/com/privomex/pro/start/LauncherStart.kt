package com.privomex.pro.start

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import com.privomex.pro.app.Screens
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: LuxApp, then MainActivity created, started and resumed under Robolectric as Android
 * would, with the stand-in servers running on this machine and the settings pointing the app at
 * them before LuxApp is created; the catalog stand-in serves both placeholder APKs of stubs/apks
 * where the bundled registry fetches them. Writes target/start/screen.png and prints the texts on screen.
 * -Dlux.storage=granted starts as if the user had granted all-files access in Android's settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LauncherStart {
    companion object {
        private lateinit var standIns: TestDevice.StandIns

        /** Runs before Robolectric creates LuxApp, whose diagnostics read their setting once. */
        @BeforeClass @JvmStatic
        fun servers() {
            standIns = TestDevice.StandIns()
            standIns.catalog.publish(File("stubs/apks/cinema-lab.apk"), "com.example.cinema", "Cinema Lab", 3, "3.0", "")
            standIns.catalog.publish(File("stubs/apks/reader-lab.apk"), "com.privomex.leitura", "Leitura", 7, "1.7", "")
        }

        @AfterClass @JvmStatic
        fun stop() = standIns.close()
    }

    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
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
    }
}
