/*
 * Checks that a package-added broadcast makes the launcher take a pending guest install into the
 * virtual runtime and show its tile. The test saves a session, attaches the runtime, stores a
 * pending APK and registers the package. It then starts the activity and sends the broadcast.
 * Because the receiver finishes off the main thread, the test waits on the screen for the tile's
 * label rather than on the broadcast.
 */
package com.privomex.pro.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.MainActivity
import com.privomex.pro.TestDevice
import com.privomex.pro.domain.virtual.BlackBoxRuntime
import com.privomex.pro.domain.virtual.GuestUpdateFiles
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainerStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.drararen.blackbox.core.env.BEnvironment

/** The package watcher, in a class of its own: its receiver finishes on a thread of its own. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PackageWatcherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val standIns = TestDevice.StandIns()

    @After
    fun servers() = standIns.close()
    /**
     * One package name ties together the pending APK, the registered package, the broadcast URI
     * and the tile, so all of them must match.
     */
    private val cinema = "com.example.cinema"

    /**
     * Grants storage so the setup screen is skipped, then waits past the splash before any
     * broadcast is sent.
     */
    private fun start(): MainActivity {
        Screens.frames()
        TestDevice.grantStorage(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.started(it) }
    }

    @Test
    fun packageWatcherTakesThePendingInstallAndRefreshes() {
        TestDevice.saveSession(app)
        BlackBoxRuntime.attach(app)
        val store = VirtualContainerStore(app)
        store.rememberPending(cinema, TestDevice.labApk(File(app.cacheDir, "seed").apply { mkdirs() }, "cinema-lab"))
        // Passes registerApk three files for the same package at version code 3: the pending APK,
        // the guest's staged update file and the runtime's base APK directory.
        TestDevice.registerApk(app, listOf(File(app.filesDir, "containers/pending/$cinema.apk"), File(store.guestDir(cinema, 0), GuestUpdateFiles.STAGED),
            BEnvironment.getBaseApkDir(cinema)), cinema, 3, "3")
        val activity = start()
        // The package: URI carries the name the watcher matches against the pending entry.
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:$cinema")))
        val shown = Screens.await(activity, "Cinema Lab. Segure para gerenciar.")
        assertTrue(shown.toString(), VirtualAppManager.isVirtualInstalled(app, cinema, 0) && "Cinema Lab. Segure para gerenciar." in shown)
        // A null here shows that the watcher consumed the pending entry.
        assertNull(store.takePending(cinema))
    }

}
