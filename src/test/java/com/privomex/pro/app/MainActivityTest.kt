/*
 * Drives the main activity under Robolectric from a device without storage access through to its
 * home screen. The one test walks the setup screen, opens and closes help, and checks the two
 * settings intents it starts. It then grants storage, resumes the activity and waits past the
 * splash.
 */
package com.privomex.pro.app

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val standIns = TestDevice.StandIns()

    @After
    fun servers() = standIns.close()

    @Test
    fun setupWizardHelpConfigureExitThenSplashAndHome() {
        // Frames are paused before the activity is built, so its first layout already runs on the
        // 16 ms clock that settle advances.
        Screens.frames()
        // With storage denied, the activity opens on its file-access setup screen instead of the
        // splash.
        TestDevice.grantStorage(app, granted = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.settle(controller.get(), 100)
        val setup = Screens.texts(controller.get())
        assertTrue(setup.toString(), "Configurar acesso aos arquivos" in setup)
        val activity = controller.get()

        Screens.click(activity, "Ajuda e diagnóstico")
        assertTrue(Screens.await(activity, "Iniciar coleta").toString(), "Iniciar coleta" in Screens.texts(activity))
        Screens.click(activity, "Fechar ajuda e diagnóstico")
        // Registers a handler for the all-files-access settings action, so the package manager can
        // resolve the intent the next click starts and the test can read it back.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AllFilesAccess" } })
        Screens.click(activity, "Configurar acesso aos arquivos")
        // That screen is started for a result, so it is read from the started-for-result queue,
        // not the plain one.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        Screens.click(activity, "Escolher outra tela inicial")
        // The home-screen button hands over to the system's home settings, which the test reads
        // from the plain started-activity queue.
        assertEquals("the default home is left in the system's settings", Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        TestDevice.grantStorage(app)
        // Granting alone shows nothing new; pausing and resuming makes the activity check access
        // again, as on return from settings.
        controller.pause().resume()
        Screens.settle(activity, 100)
        assertTrue("the splash first", "UNIVERSAL ANDROID RUNTIME" in Screens.texts(activity))
        // The launcher's first load ends on other threads, so this waits in real time until the
        // splash and loading texts are gone.
        Screens.started(controller.get())
        val home = Screens.texts(controller.get())
        assertTrue(home.toString(), "Configurar acesso aos arquivos" !in home)
        // On the home screen the first tile has focus, so its description appears in the hero
        // text.
        assertTrue("the first tile takes focus and the hero names it", "Explore os aplicativos disponíveis" in home)
    }
}
