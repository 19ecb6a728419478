package com.privomex.pro.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun setupWizardUntilStorageIsGranted() {
        Screens.frames()
        TestDevice.grantStorage(app, granted = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.settle(controller.get(), 100)
        val setup = Screens.texts(controller.get())
        assertTrue(setup.toString(), "Configurar acesso aos arquivos" in setup)

        TestDevice.grantStorage(app)
        controller.pause().resume()
        Screens.started(controller.get())
        val home = Screens.texts(controller.get())
        assertTrue(home.toString(), "Configurar acesso aos arquivos" !in home)
        println("HOME $home")
    }
}
