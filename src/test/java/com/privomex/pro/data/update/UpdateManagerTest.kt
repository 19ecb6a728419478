/*
 * Tests UpdateManager's check, manifest parsing, download and install against a local UpdateServer
 * that serves a 150,000-byte file. check answers Current, Available or Failed, depending on what
 * is published and whether the server is up. parseCheckResponse rejects manifests that break its
 * rules, and download verifies size and SHA-256 without leaving refused files behind. install
 * checks the archive's package, version and signer before handing the APK to the system installer.
 */
package com.privomex.pro.data.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = UpdateServer(0)
    /**
     * Fills 150,000 bytes with the values 0 to 250 repeating, so the content has a fixed,
     * nontrivial pattern for size and hash checks.
     */
    private val apk = File(app.filesDir, "published.apk").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }

    @After
    fun stop() = server.close()

    /**
     * Publishes version 55 as mandatory; the cast throws if check answers anything but Available.
     */
    private fun available(): UpdateManager.UpdateInfo {
        server.publish(apk.toPath(), 55, true)
        val result = runBlocking { UpdateManager.check(server.baseUrl()) }
        return (result as UpdateManager.CheckResult.Available).update
    }

    @Test
    fun checkAnswersCurrentAvailableOrFailed() {
        // Nothing has been published yet, so check answers Current.
        assertEquals(UpdateManager.CheckResult.Current, runBlocking { UpdateManager.check(server.baseUrl()) })
        val info = available()
        assertEquals(55, info.versionCode)
        assertEquals(apk.length(), info.sizeBytes)
        assertTrue(info.mandatory)
        assertEquals("${server.baseUrl()}/v1/update/apk", info.url)
        server.publish(apk.toPath(), 54, false)
        // Version 54 is the same as the installed version, so it is not offered.
        assertEquals("not newer than the installed 54", UpdateManager.CheckResult.Current, runBlocking { UpdateManager.check(server.baseUrl()) })
        server.close()
        // With the server closed, check returns Failed instead of throwing.
        assertEquals(UpdateManager.CheckResult.Failed, runBlocking { UpdateManager.check(server.baseUrl()) })
    }

    @Test
    fun manifestRules() {
        val base = "https://updates.example"
        // runCatching turns a thrown rejection into a failed Result, so each rule below is checked
        // with isFailure.
        fun parse(json: String) = runCatching { UpdateManager.parseCheckResponse(json, base, 54) }
        // Each case below changes one field of this accepted manifest; its relative url resolves
        // against base.
        val good = """{"":true,"available":true,"version_code":55,"size_bytes":10,"sha256":"","url":"/apk"}"""
        assertTrue(parse(good).getOrThrow() is UpdateManager.CheckResult.Available)
        assertTrue("the body's flag is required", parse(good.replace("\"\":true,", "")).isFailure)
        // An absolute URL on a different host from base is rejected.
        assertTrue("another host", parse(good.replace("/apk", "https://evil.example/apk")).isFailure)
        // 2147483648 is Int.MAX_VALUE 2147483647 plus one.
        assertTrue("version past Int", parse(good.replace("55", "2147483648")).isFailure)
        // 209715201 is 200 × 1,048,576 + 1, one byte over 200 MiB.
        assertTrue("size over 200 MiB", parse(good.replace("\"size_bytes\":10", "\"size_bytes\":209715201")).isFailure)
        assertTrue("mandatory must be a boolean", parse(good.replace("}", ",\"mandatory\":\"yes\"}")).isFailure)
    }

    @Test
    fun downloadIsVerifiedBySizeAndHash() {
        val info = available()
        val progress = mutableListOf<Long>()
        // The callback receives bytes read so far and the published total; the last read equals
        // the full length.
        val file = runBlocking { UpdateManager.download(app, info) { read, total -> assertEquals(apk.length(), total); progress += read } }
        assertTrue(file.readBytes().contentEquals(apk.readBytes()))
        assertEquals(apk.length(), progress.last())

        file.delete()
        // A published size of 10 against the 150,000 bytes served is refused with this message.
        val wrongSize = assertThrows(IllegalArgumentException::class.java) { runBlocking { UpdateManager.download(app, info.copy(sizeBytes = 10)) } }
        assertEquals("Tamanho diferente do publicado.", wrongSize.message)
        // A hash of 64 zeros cannot match the served bytes, so HashMismatch is thrown.
        assertThrows(UpdateManager.HashMismatch::class.java) { runBlocking { UpdateManager.download(app, info.copy(sha256 = "0".repeat(64))) } }
        // Both refused downloads leave neither the finished 55.apk nor its .part file in the
        // cache.
        assertFalse("no partial or refused APK stays", File(app.cacheDir, "55.apk").exists() || File(app.cacheDir, "55.apk.part").exists())
    }

    /**
     * Builds package info whose signatures are the byte forms of the given strings; with no
     * signers the list is empty.
     */
    private fun packageInfo(version: Long, vararg signers: String, packageName: String = app.packageName) = PackageInfo().apply {
        this.packageName = packageName
        longVersionCode = version
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { signer -> Signature(signer.toByteArray()) }.toTypedArray()) }
    }

    @Test
    fun installPrechecksThenHandsTheApkToTheSystemInstaller() {
        val file = runBlocking { UpdateManager.download(app, available()) }
        val packages = shadowOf(app.packageManager)
        // Only the signing info is taken over, giving the installed app the signer "lux-key".
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = packageInfo(54, "lux-key").signingInfo

        // No archive info is registered for the file yet, so install cannot read it.
        val unreadable = assertThrows(UpdateManager.InPlaceUpdateRejected::class.java) { UpdateManager.install(app, file) }
        assertEquals("A atualização baixada não pôde ser lida.", unreadable.message)
        // Each archive breaks one precheck: a different package name, version 54 not newer, and no
        // matching signer.
        for ((archive, message) in listOf(
            packageInfo(55, "lux-key", packageName = "com.other") to "A atualização não é o LUX ISO.",
            packageInfo(54, "lux-key") to "A atualização é anterior à versão instalada.",
            packageInfo(55) to "A atualização foi assinada com outro certificado e não pode substituir o LUX ISO sem perder os dados.",
        )) {
            packages.setPackageArchiveInfo(file.path, archive)
            assertEquals(message, assertThrows(UpdateManager.InPlaceUpdateRejected::class.java) { UpdateManager.install(app, file) }.message)
        }
        // None of the rejected installs started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
        packages.setPackageArchiveInfo(file.path, packageInfo(55, "lux-key"))
        UpdateManager.install(app, file)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a FileProvider content URI for the cached 55.apk with read permission
        // granted, not a file path.
        assertEquals("content://${app.packageName}.fileprovider/cache/55.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
