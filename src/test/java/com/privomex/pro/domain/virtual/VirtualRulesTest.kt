/*
 * Exercises the decision rules behind guest containers with inputs built by hand: update and
 * recovery choices, rotation schedules, stop intents and exit codes. It also covers the hooks and
 * the provider that keep guest traffic inside the container. Hooks are checked through
 * XposedBridge.invokeHooked, which runs the registered before-hooks, then the method unless a hook
 * already answered, then the after-hooks. Each hook test therefore registers or installs its hook
 * first and then calls through the bridge.
 */
package com.privomex.pro.domain.virtual

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import de.robv.android.xposed.XposedBridge
import java.io.File
import java.io.IOException
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VirtualRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a release of the cinema package whose versionName is the version as text. The signer
     * and trusted flag have defaults, so each case changes only the field it tests.
     */
    private fun release(version: Long, sha: String, signer: String = "s", trusted: Boolean = true) =
        GuestRelease("com.example.cinema", version, "$version", sha, setOf(signer), trusted)

    @Test
    fun updatePolicy() {
        val base = release(3, "a")
        // The defaults describe an installed version 3 with hash a, and each assertion overrides
        // one input.
        fun decide(target: GuestRelease, installed: Boolean = true, from: GuestRelease? = base) =
            GuestUpdatePolicy.decide("com.example.cinema", installed, from, target)
        // A different package, an untrusted target and a changed signer are each refused. A
        // changed signer is accepted as UPGRADE when the installed release was itself untrusted.
        assertEquals(GuestUpdateDecision.Refuse(GuestUpdateRefusal.PACKAGE_MISMATCH), decide(release(4, "b").copy(packageName = "com.other")))
        assertEquals(GuestUpdateDecision.Refuse(GuestUpdateRefusal.UNTRUSTED_TARGET), decide(release(4, "b", trusted = false)))
        assertEquals(GuestUpdateDecision.Refuse(GuestUpdateRefusal.SIGNER_CHANGED), decide(release(4, "b", signer = "x")))
        assertEquals(GuestUpdateDecision.Install(GuestInstallMode.UPGRADE), decide(release(4, "b", signer = "x"), from = base.copy(trusted = false)))
        // For the same version and hash, the result is NoChange when installed and REPAIR when
        // not. Version 2 against 3 is DOWNGRADE. Version 3 with new hash c is SAME_VERSION.
        // Nothing installed and no previous release gives FRESH.
        assertEquals(GuestUpdateDecision.NoChange, decide(release(3, "a")))
        assertEquals(GuestUpdateDecision.Install(GuestInstallMode.REPAIR), decide(release(3, "a"), installed = false))
        assertEquals(GuestUpdateDecision.Refuse(GuestUpdateRefusal.DOWNGRADE), decide(release(2, "c")))
        assertEquals(GuestUpdateDecision.Install(GuestInstallMode.SAME_VERSION), decide(release(3, "c")))
        assertEquals(GuestUpdateDecision.Install(GuestInstallMode.FRESH), decide(release(3, "c"), installed = false, from = null))
    }

    @Test
    fun journalRecoveryAndItsFile() {
        // The hashes are 64 hex characters, the length of a SHA-256 digest in hex. The journal
        // records an update from version 3 (a) to version 4 (b) in the INSTALLING phase.
        val target = GuestUpdateRelease("com.example.cinema", 4, "4", "b".repeat(64), 10)
        val previous = GuestUpdateRelease("com.example.cinema", 3, "3", "a".repeat(64), 10)
        val journal = GuestUpdateJournal("com.example.cinema", 0, target, previous, true, GuestUpdatePhase.INSTALLING, 1L, 1, null)
        fun decide(base: String?, engine: Boolean = true, metadata: Boolean = true, staged: Boolean = false, backup: Boolean = false, j: GuestUpdateJournal = journal) =
            GuestUpdateJournalStore.decideRecovery(j, base, engine, metadata, staged, backup)
        // With engine and metadata present, a base APK hashed as the target means COMMITTED, and
        // one hashed as the predecessor means ABORTED. Any other hash gives ROLLBACK when a backup
        // exists and BLOCKED when not.
        assertEquals(GuestUpdateRecovery.COMMITTED, decide("b".repeat(64)))
        assertEquals(GuestUpdateRecovery.ABORTED, decide("a".repeat(64)))
        assertEquals(GuestUpdateRecovery.ROLLBACK, decide("c".repeat(64), backup = true))
        assertEquals(GuestUpdateRecovery.BLOCKED, decide("c".repeat(64)))
        // With no predecessor and no base APK, ABORTED is returned when the engine has nothing
        // installed. When a staged file exists instead, the update can COMPLETE_FORWARD.
        val fresh = journal.copy(predecessor = null)
        assertEquals(GuestUpdateRecovery.ABORTED, decide(null, engine = false, j = fresh))
        assertEquals(GuestUpdateRecovery.COMPLETE_FORWARD, decide(null, staged = true, j = fresh))

        val dir = File(app.filesDir, "journal")
        // A written journal reads back equal as Pending. With the main file broken to a lone brace
        // and the .bak copy deleted as well, read returns Unreadable instead of throwing.
        GuestUpdateJournalStore.write(dir, journal)
        assertEquals(GuestUpdateJournalState.Pending(journal), GuestUpdateJournalStore.read(dir))
        File(dir, "update-pending.json").writeText("{")
        File(dir, "update-pending.json.bak").delete()
        assertEquals(GuestUpdateJournalState.Unreadable, GuestUpdateJournalStore.read(dir))
    }

    @Test
    fun numberRotation() {
        // With an interval of 60 minutes, a change is due once 60 × 60,000 ms have passed since
        // the last one. So 59 minutes is not due and 60 is. A now before the last change is not
        // due, and a disabled policy is not due even at Long.MAX_VALUE.
        val policy = NumberRotationPolicy(true, 60)
        assertFalse(policy.isDue(1_000, 1_000 + 59 * 60_000))
        assertTrue(policy.isDue(1_000, 1_000 + 60 * 60_000))
        assertFalse("a clock behind the last change", policy.isDue(10_000, 0))
        assertFalse(NumberRotationPolicy(false, 1).isDue(0, Long.MAX_VALUE))
        // The default supplies intervalHours 2, that is 120 minutes, enabled. The app entry
        // disables p.a, and the container key "0:p.a" sets 5 minutes. So p.a in slot 0 resolves to
        // disabled with 5 minutes, and p.b to enabled with 120.
        val root = JSONObject("""{"version":1,"default":{"intervalHours":2},"apps":{"p.a":{"enabled":false}},"containers":{"0:p.a":{"intervalMinutes":5}}}""")
        assertEquals(NumberRotationPolicy(false, 5), NumberRotationPolicies.resolve(root, "p.a", 0))
        assertEquals(NumberRotationPolicy(true, 120), NumberRotationPolicies.resolve(root, "p.b", 0))
        // A policy file at version 2 makes forContainer fail with the incompatible-policy message
        // rather than fall back to defaults.
        File(app.filesDir, "number-rotation-policy.json").writeText("""{"version":2}""")
        assertEquals("Política de troca incompatível.", runCatching { NumberRotationPolicies.forContainer(app, "p.a", 0) }.exceptionOrNull()?.message)
    }

    @Test
    fun stopIntentMatching() {
        val dir = File(app.filesDir, "intents").apply { mkdirs() }
        val now = 1_000_000L
        // One intent is recorded by instance and one by pids 42 and -1. A match needs the same
        // package and user, the same instance or pid, and an age of at most a minute. At 61 s the
        // pid intent has expired, and markFailed on pid 42 removes its match.
        GuestStopIntentStore.record(dir, "p.a", 0, "inst-1", 0, "stop", now)
        GuestStopIntentStore.recordForPids(dir, "p.a", 0, listOf(42, -1), "exit", now)
        assertTrue(GuestStopIntentStore.matches(dir, "p.a", 0, "inst-1", 7, now))
        assertFalse("another instance", GuestStopIntentStore.matches(dir, "p.a", 0, "inst-2", 0, now))
        assertTrue(GuestStopIntentStore.matches(dir, "p.a", 0, null, 42, now))
        assertFalse("another user", GuestStopIntentStore.matches(dir, "p.a", 1, null, 42, now))
        assertFalse("older than a minute", GuestStopIntentStore.matches(dir, "p.a", 0, null, 42, now + 61_000))
        GuestStopIntentStore.markFailed(dir, "p.a", 0, listOf(42))
        assertFalse(GuestStopIntentStore.matches(dir, "p.a", 0, null, 42, now))
    }

    @Test
    fun exitClassificationAndTraces() {
        // Evidence differs only in its exit reason. A native crash is reported as such even for a
        // requested stop. Other reasons become GUEST_STOPPED when stopped and GUEST_PROCESS_EXIT
        // when not. A death observed with no evidence is GUEST_DIED_UNKNOWN.
        fun evidence(reason: String) = GuestExitEvidence.Evidence(reason, 0, 0, 0, false, "pid", "full", 0L, 9)
        assertEquals("GUEST_NATIVE_CRASH", GuestExitEvidence.classify(evidence("native_crash"), stopped = true).code)
        assertEquals("GUEST_STOPPED", GuestExitEvidence.classify(evidence("low_memory"), stopped = true).code)
        assertEquals("GUEST_PROCESS_EXIT", GuestExitEvidence.classify(evidence("low_memory"), stopped = false).code)
        assertEquals("GUEST_DIED_UNKNOWN", GuestExitEvidence.classifyObservedDeath(null, false, "stop").code)
        // A one-thread text dump parses with format java_text and coverage full.
        val trace = GuestTraceParser.javaText("\"main\" prio=5 tid=1 Blocked\n  at com.example.Foo.bar(Foo.java:1)\n", false)
        assertEquals("java_text", trace.getString("format"))
        assertEquals("full", trace.getString("coverage"))
    }

    /**
     * lookup throws for broken.example and returns an empty list otherwise. This makes visible
     * both the hook's fallback and its passing on of failures.
     */
    class Dns {
        fun lookup(host: String): List<InetAddress> = if (host == "broken.example") throw IOException("down") else emptyList()
    }

    @Test
    fun dnsObserverFallsBackToTheSystemResolverThroughTheHooks() {
        // Hooks every declared lookup method of Dns, and the calls then go through invokeHooked.
        // The empty answer for localhost is replaced by the system resolver's result, while an
        // IOException thrown by the method still reaches the caller.
        XposedBridge.hookAllMethods(Dns::class.java, "lookup", DnsLookupObserver())
        val lookup = Dns::class.java.getMethod("lookup", String::class.java)
        val answer = XposedBridge.invokeHooked(lookup, Dns(), "localhost") as List<*>
        assertTrue("an empty answer is replaced by the system's", answer.isNotEmpty())
        assertTrue(runCatching { XposedBridge.invokeHooked(lookup, Dns(), "broken.example") }.exceptionOrNull() is IOException)
    }

    @Test
    fun mediaWritesAreKeptInsideTheContainer() {
        // For container id 0123456789ab, a hooked insert rewrites RELATIVE_PATH from DCIM/Camera/
        // to DCIM/LUXContainers/<id>/Camera/ and drops the absolute DATA column. The last
        // statement recorded by Robolectric's resolver shows the change, while the caller's
        // ContentValues keep the original path.
        GuestMediaNamespace.install("0123456789ab")
        val insert = ContentResolver::class.java.getMethod("insert", Uri::class.java, ContentValues::class.java)
        val values = ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/"); put(MediaStore.MediaColumns.DATA, "/sdcard/x") }
        XposedBridge.invokeHooked(insert, app.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val written = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("DCIM/LUXContainers/0123456789ab/Camera/", written.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertFalse(written.containsKey(MediaStore.MediaColumns.DATA))
        assertEquals("the caller's values stay as they were", "DCIM/Camera/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun leituraReportsReachTheBridgeThroughTheResolver() {
        // The reports permission is granted so the provider call is allowed. A record naming
        // com.privomex.leitura returns ok and writes lab-reports/container.json. One naming
        // another package fails and leaves the file's contents as they were.
        shadowOf(app).grantPermissions("com.privomex.pro.permission.LEITURA_REPORTS")
        val bridge = Uri.parse("content://com.privomex.pro.leitura.reports")
        fun record(packageName: String) = runCatching {
            app.contentResolver.call(bridge, "record", "container", android.os.Bundle().apply { putString("json", """{"package":"$packageName","mode":"container"}""") })
        }
        assertTrue(record("com.privomex.leitura").getOrThrow()!!.getBoolean("ok"))
        val file = File(app.filesDir, "lab-reports/container.json")
        val kept = file.readText()
        assertTrue("a record from another package is refused", record("com.example.other").isFailure)
        assertEquals(kept, file.readText())
    }
}
