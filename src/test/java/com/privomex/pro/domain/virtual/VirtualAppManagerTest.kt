/*
 * Drives VirtualAppManager under Robolectric against the engine runtime attached before each test.
 * The tests cover the container list, refused launches and the messages kept for them, rollback of
 * a failed update, pending installs and number rotation, and the diagnostics events that a guest
 * launch and stop leave behind. engine() runs first in every test. It attaches the runtime, grants
 * storage and saves a session, so launches pass their gates unless a test clears the licence or
 * withdraws storage. install() registers the APK under each path the engine reads before calling
 * VirtualAppManager.install.
 */
package com.privomex.pro.domain.virtual

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.TestDevice
import com.privomex.pro.domain.diagnostics.Diagnostics
import com.privomex.pro.domain.license.LicenseGate
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.core.env.BEnvironment

/** Containers on the stand-in engine, as the launcher drives them through VirtualAppManager. */
@RunWith(RobolectricTestRunner::class)
class VirtualAppManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cinema = "com.example.cinema"
    /**
     * A getter, so the directory is created again on every read and always exists when an APK is
     * written into it.
     */
    private val downloads get() = File(app.cacheDir, "downloads").apply { mkdirs() }
    /**
     * A new VirtualContainerStore on every read. Tests use it only to locate guest directories and
     * to handle pending files.
     */
    private val store get() = VirtualContainerStore(app)

    @Before
    fun engine() {
        // The runtime is attached first. Then storage is granted and a session saved, which are
        // the conditions that launchRefusalsAreKeptForThePackage withdraws one at a time.
        BlackBoxRuntime.attach(app)
        TestDevice.grantStorage(app)
        TestDevice.saveSession(app)
    }

    /**
     * Registers the APK as [version] under three paths: the download, the staged copy in the guest
     * directory of slot 0, and the engine's base APK location. Every read during install then sees
     * the same package. The default version 3 is the release the rollback test expects to survive.
     */
    private fun install(apk: File = TestDevice.labApk(downloads, "cinema-lab"), version: Long = 3): VirtualContainer {
        TestDevice.registerApk(app, listOf(apk, File(store.guestDir(cinema, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(cinema)), cinema, version, "$version")
        return VirtualAppManager.install(app, apk, cinema, 0)
    }

    @Test
    fun containersOfTheHostUserFollowTheRegistry() {
        val containers = VirtualAppManager.containers(app)
        // A fresh test sees two registry entries in this order: the cinema package in slot 0 and
        // the reader in slot 1. Neither is installed or running.
        assertEquals(listOf(cinema to 0, "com.privomex.leitura" to 1), containers.map { it.packageName to it.slot })
        assertTrue(containers.none { it.installed || it.running })
        assertEquals("Cinema Lab", containers[0].displayName)
    }

    @Test
    fun launchRefusalsAreKeptForThePackage() {
        // Each refusal returns false and keeps its message per package and slot for
        // errorForPackage. With no APK, the refusal is the missing-install message. After install,
        // clearing the licence gives the activation message.
        assertFalse(VirtualAppManager.launch(app, cinema, 0))
        assertEquals("Container sem APK instalado.", VirtualAppManager.errorForPackage(cinema, 0))
        install()
        LicenseGate.clear(app)
        assertFalse(VirtualAppManager.launch(app, cinema, 0))
        assertEquals("Ative o LUX ISO antes de abrir o aplicativo.", VirtualAppManager.errorForPackage(cinema, 0))
        // The session is saved again so the licence gate passes and only the withdrawn storage can
        // refuse the launch.
        TestDevice.saveSession(app)
        TestDevice.grantStorage(app, granted = false)
        assertFalse(VirtualAppManager.launch(app, cinema, 0))
        assertEquals("Conclua a configuração de armazenamento do LUX ISO antes de abrir ou instalar aplicativos.", VirtualAppManager.errorForPackage(cinema, 0))
    }

    @Test
    fun failedUpdateRollsBackToTheInstalledRelease() {
        install()
        // The lab APK's bytes plus 64 zero bytes, so its SHA-256 differs from the installed
        // copy's.
        val newer = File(downloads, "cinema-4.apk").apply { writeBytes(File("stubs/apks/cinema-lab.apk").readBytes() + ByteArray(64)) }
        // the system's parser reads the download but not the staged copy: the engine refuses it
        TestDevice.registerApk(app, listOf(newer), cinema, 4, "4")
        assertThrows(IllegalStateException::class.java) { VirtualAppManager.install(app, newer, cinema, 0) }
        // After the failed install, three things show the rollback: the release on record is still
        // version 3, the base APK hashes like the original file, and no update journal remains.
        assertEquals(3L, VirtualAppManager.installedRelease(app, cinema, 0)!!.versionCode)
        assertEquals(GuestUpdateFiles.sha256(File("stubs/apks/cinema-lab.apk")), GuestUpdateFiles.sha256(BEnvironment.getBaseApkDir(cinema)))
        assertEquals(GuestUpdateJournalState.Absent, GuestUpdateJournalStore.read(store.guestDir(cinema, 0)))

        // Version 2 is below the installed 3, which is the downgrade case that the update policy
        // refuses. Install therefore throws GuestUpdateBlockedException.
        val older = File(downloads, "cinema-2.apk").apply { writeBytes(ByteArray(10)) }
        TestDevice.registerApk(app, listOf(older), cinema, 2, "2")
        assertThrows(GuestUpdateBlockedException::class.java) { VirtualAppManager.install(app, older, cinema, 0) }
    }

    @Test
    fun rotateNumberAndPendingInstall() {
        // The APK is remembered as pending and registered at its pending path as well as the
        // staged and base paths, so consumePendingInstall can install it. A null from takePending
        // afterwards shows the entry was consumed.
        store.rememberPending(cinema, TestDevice.labApk(downloads, "cinema-lab"))
        TestDevice.registerApk(app, listOf(File(store.guestDir(cinema, 0), GuestUpdateFiles.STAGED), BEnvironment.getBaseApkDir(cinema),
            File(app.filesDir, "containers/pending/$cinema.apk")), cinema, 3, "3")
        VirtualAppManager.consumePendingInstall(app, cinema)
        assertTrue(VirtualAppManager.isVirtualInstalled(app, cinema, 0))
        assertNull(store.takePending(cinema))

        // Two rotations in a row each give a new 12-character lowercase hex containerId, with the
        // generation one higher, for example g and then g + 1. Once the licence is cleared,
        // rotation throws with the activation message.
        val first = VirtualAppManager.rotateNumber(app, cinema, 0)
        val second = VirtualAppManager.rotateNumber(app, cinema, 0)
        assertTrue(second.containerId.matches(Regex("[a-f0-9]{12}")))
        assertNotEquals(first.containerId, second.containerId)
        assertEquals(first.generation + 1, second.generation)
        LicenseGate.clear(app)
        assertEquals("Ative o LUX ISO antes de trocar o número.", assertThrows(IllegalStateException::class.java) { VirtualAppManager.rotateNumber(app, cinema, 0) }.message)
    }

    @Test
    fun guestProcessEventsBecomeDiagnostics() {
        com.privomex.pro.TestDevice.freshDiagnostics(app)
        // runCatching discards any exception from starting the capture, such as one thrown when a
        // capture is already running.
        runCatching { Diagnostics.startCapture() }
        BlackBoxRuntime.create()
        install()
        val events = File(app.filesDir, "diagnostics/reports")
        // Reads every events.jsonl under the reports directory, one JSON object per line, and
        // returns their code fields. It is re-read on each poll because the files grow while the
        // guest runs.
        fun codes() = events.walk().filter { it.name == "events.jsonl" }.flatMap { it.readLines() }.map { JSONObject(it).getString("code") }.toList()
        // The bridge records on a thread of its own, and a record that finds the store busy is dropped,
        // so the guest is stopped only once its attach is recorded.
        fun await(code: String, count: Int) {
            // Polls for up to five seconds, idling the main looper between 20 ms sleeps, until
            // [code] appears at least [count] times. On timeout it returns quietly and the
            // assertions below report the gap.
            val deadline = System.currentTimeMillis() + 5_000
            while (codes().count { it == code } < count && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        VirtualAppManager.launch(app, cinema, 0)
        await("GUEST_PROCESS_ATTACHED", 1)
        VirtualAppManager.stop(app, cinema, 0)
        await("GUEST_STOPPED", 2)
        val codes = codes()
        assertTrue(codes.toString(), codes.containsAll(listOf("GUEST_LAUNCH_REQUESTED", "GUEST_PROCESS_STARTING", "GUEST_PROCESS_ATTACHED")))
        // A death requested through stop() must appear as GUEST_STOPPED, and the unknown-death
        // code must not appear at all.
        assertTrue("an asked-for death is a stop, not a crash: $codes", "GUEST_STOPPED" in codes && "GUEST_DIED_UNKNOWN" !in codes)
        // Clears the private runtime field of the Diagnostics object by reflection, so later tests
        // in the same process find no runtime left over from this capture.
        Diagnostics::class.java.getDeclaredField("runtime").apply { isAccessible = true }.set(Diagnostics, null)
    }
}
