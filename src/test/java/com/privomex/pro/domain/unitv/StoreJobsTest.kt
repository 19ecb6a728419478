/*
 * Exercises the guest-app store against a CatalogServer on a free port, whose URL is published as
 * the catalog setting. It covers the built-in LabAppRegistry, RemoteStoreCatalog's refresh, cache
 * and history merge, per-licence StoreAccess, UnitvInstaller's download checks and
 * GuestLaunchUpdatePolicy. Each test gets its own server, since the field is created with each
 * test instance. setUp empties the registry's private verifiedMetadata set so no verification
 * result carries over between tests. Download tests serve APK files from filesDir/served and
 * expect nothing left at the cache target after a refusal.
 */
package com.privomex.pro.domain.unitv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privomex.pro.TestDevice
import com.privomex.pro.domain.virtual.InstalledGuestRelease
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.CatalogServer

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cinema = "com.example.cinema"
    private val server = CatalogServer(0)
    private val served = File(app.filesDir, "served").apply { mkdirs() }
    /**
     * The path a download of cinema version 3 is written to.
     */
    private val target get() = File(app.cacheDir, "store/$cinema-3.apk")

    @Before
    fun setUp() {
        System.setProperty(RemoteStoreCatalog.CATALOG_URL_SETTING, server.baseUrl())
        (LabAppRegistry::class.java.getDeclaredField("verifiedMetadata").apply { isAccessible = true }.get(LabAppRegistry) as MutableSet<*>).clear()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(RemoteStoreCatalog.CATALOG_URL_SETTING)
    }

    @Test
    fun registryAnswersReleasesRegistrationsAndHashes() {
        // The registry lists exactly these two packages, in this order.
        assertEquals(listOf(cinema, "com.privomex.leitura"), LabAppRegistry.entries(app).map { it.packageName })
        val release = LabAppRegistry.release(app, cinema)
        assertEquals(UnitvRelease("Cinema Lab", cinema, "3.0", 3, "https://catalog.example/downloads/store/cinema-lab.apk", 549), release)
        assertEquals("ec4a47f26b9e2457b67b4330a4793a8e1f0bd8eb2cd16dcf26827d4a027598d0", LabAppRegistry.expectedHash(app, cinema))
        // 549 is also the size in the release above.
        assertEquals(549L, DownloadApkTrust.expectedSize(app, cinema))
        assertTrue(LabAppRegistry.registration(app, cinema).visibleInStore)
        assertFalse(LabAppRegistry.contains(app, "com.example.unknown"))
        // An unregistered package has no release and is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { LabAppRegistry.release(app, "com.example.unknown") }
    }

    @Test
    fun catalogRefreshIsThrottledCachedAndLimitedByTheBlankPatterns() {
        // A forced refresh of an empty catalog succeeds and caches it together with the server's
        // baseUrl.
        assertTrue("an empty catalog passes", RemoteStoreCatalog.refresh(app, force = true))
        val cached = RemoteStoreCatalog.read(app)!!
        assertEquals(server.baseUrl(), cached.getString("baseUrl"))
        assertEquals(0, cached.getJSONArray("apps").length())
        // The unforced call returns false and the server counts only one catalog request, so the
        // second call never reached it.
        assertFalse("within 30 s only a forced refresh asks again", RemoteStoreCatalog.refresh(app))
        assertEquals(1, server.catalogRequests.get())

        server.publish(TestDevice.labApk(served, "cinema-lab"), cinema, "Cinema Lab", 4, "4.0", "16b6e50456adcdfc4df1c0eb3a62c5b3c6469edf651c34318169bf8dd2a961eb")
        // Once an app is published, the refresh returns false and the cached apps stay empty.
        assertFalse("the package and digest patterns are blank: no app entry passes", RemoteStoreCatalog.refresh(app, force = true))
        assertEquals(0, RemoteStoreCatalog.read(app)!!.getJSONArray("apps").length())
        // The cache written moments ago is young enough for launch-time decisions.
        assertTrue(GuestLaunchUpdatePolicy.cacheSnapshotUsable(RemoteStoreCatalog.cacheAgeMs(app)))

        // An existing "a" at v 1 is merged with a new "a" at v 2 and a "b" with no v, giving [2,
        // 0]. "a" keeps its newer entry, and "b" reads as 0 through optInt.
        val history = RemoteStoreCatalog.mergeHistory(JSONObject().put("apps", JSONArray().put(JSONObject().put("sha256", "a").put("v", 1))),
            JSONArray().put(JSONObject().put("sha256", "a").put("v", 2)).put(JSONObject().put("sha256", "b")))
        assertEquals("the same digest keeps its newest entry", listOf(2, 0), (0 until history.length()).map { history.getJSONObject(it).optInt("v") })
    }

    @Test
    fun storeAccessIsKeptPerLicence() {
        assertTrue(StoreAccess.statuses(app, "L1").isEmpty())
        // Statuses map packageName to status. The entry with only an appId has no package and is
        // skipped.
        StoreAccess.save(app, "L1", JSONObject("""{"ok":true,"apps":[{"packageName":"$cinema","status":"approved"},{"packageName":"com.privomex.leitura","status":"requested"},{"appId":"x"}]}"""))
        assertEquals(mapOf(cinema to "approved", "com.privomex.leitura" to "requested"), StoreAccess.statuses(app, "L1"))
        // Statuses saved under "L1" do not show under "L2".
        assertTrue("another licence sees nothing", StoreAccess.statuses(app, "L2").isEmpty())
    }

    @Test
    fun downloadsThatDoNotMatchTheRegistryAreRefused() {
        val release = LabAppRegistry.release(app, cinema)
        // Runs the download with a no-op progress callback and returns the refusal message,
        // checking each time that nothing is left at the target path.
        fun refusal(): String? = runCatching { UnitvInstaller.download(app, release) {} }.exceptionOrNull()?.message.also { assertFalse(target.exists()) }
        val original = File("stubs/apks/cinema-lab.apk").readBytes()
        val file = File(served, "cinema-lab.apk")
        server.publish(file, cinema, "Cinema Lab", 3, "3.0", "")

        // One extra byte makes the file 550 bytes against the registered 549, and it is refused on
        // size.
        file.writeBytes(original + 1)
        assertEquals("Tamanho do APK diferente do cadastrado. Baixe novamente.", refusal())
        // The size is unchanged but the last byte differs, so the contents match no registered
        // version.
        file.writeBytes(original.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertEquals("O APK não corresponde a uma versão cadastrada.", refusal())
        file.writeBytes(original)
        // With the original bytes restored, the package info registered for the target path drives
        // the next refusals: a wrong package, then version 2, then a different signer, each with
        // its own message.
        TestDevice.registerApk(app, listOf(target), "com.example.other", 3, "3.0")
        assertEquals("Pacote do APK de Cinema Lab incorreto. Baixe novamente.", refusal())
        TestDevice.registerApk(app, listOf(target), cinema, 2, "2.0")
        assertEquals("Versão do APK de Cinema Lab diferente da registrada. Baixe novamente.", refusal())
        TestDevice.registerApk(app, listOf(target), cinema, 3, "3.0", signer = "someone-else".toByteArray())
        assertEquals("Certificado de Cinema Lab diferente do APK registrado. Baixe novamente.", refusal())
        // Leitura is published and registered at matching package and version, and is refused on
        // its signature.
        TestDevice.registerApk(app, listOf(File(app.cacheDir, "store/com.privomex.leitura-7.apk")), "com.privomex.leitura", 7, "1.7")
        server.publish(TestDevice.labApk(served, "reader-lab"), "com.privomex.leitura", "Leitura", 7, "1.7", "")
        assertEquals("A assinatura de Leitura não corresponde à do LUX ISO. Use o APK deste build.",
            runCatching { UnitvInstaller.download(app, LabAppRegistry.release(app, "com.privomex.leitura")) {} }.exceptionOrNull()?.message)
    }

    @Test
    fun launchTimeGuestUpdate() {
        // Installed version 3 with a lowercase 64-character digest.
        val installed = InstalledGuestRelease(3, "3.0", "a".repeat(64))
        val release = LabAppRegistry.release(app, cinema)
        // Digests compare without regard to case, so the uppercase form of the same digest needs
        // no update.
        assertEquals(GuestLaunchUpdate.NONE, GuestLaunchUpdatePolicy.decide(release, installed, "A".repeat(64)))
        // The same version with a different digest offers an optional update.
        assertEquals(GuestLaunchUpdate.OPTIONAL, GuestLaunchUpdatePolicy.decide(release, installed, "b".repeat(64)))
        // A blank digest gives no grounds for an update.
        assertEquals(GuestLaunchUpdate.NONE, GuestLaunchUpdatePolicy.decide(release, installed, " "))
        // A newer mandatory release is required even when no digest is known.
        assertEquals(GuestLaunchUpdate.MANDATORY, GuestLaunchUpdatePolicy.decide(release.copy(versionCode = 4, mandatory = true), installed, null))
        // With no installed copy, there is nothing to update at launch.
        assertEquals(GuestLaunchUpdate.NONE, GuestLaunchUpdatePolicy.decide(release, null, null))
        // A cached snapshot is usable up to and including 300_000 ms old, and an unknown age is
        // not usable.
        assertTrue(GuestLaunchUpdatePolicy.cacheSnapshotUsable(300_000))
        assertFalse(GuestLaunchUpdatePolicy.cacheSnapshotUsable(300_001))
        assertFalse(GuestLaunchUpdatePolicy.cacheSnapshotUsable(null))
        // No catalog has been fetched in this test, so there is no cache age.
        assertNull(RemoteStoreCatalog.cacheAgeMs(app))
    }
}
