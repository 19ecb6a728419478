/*
 * Runs the diagnostics flow end to end under Robolectric. It covers DiagnosticRuntime over
 * filesDir/diagnostics, DiagnosticStore built directly over filesDir/plain,
 * DiagnosticTransportRunner with a real UrlConnectionHttpTransport, the job service and the fatal
 * crash router. Each test gets a ReportsServer on a free port, whose URL is published through the
 * REPORTS_URL_SETTING system property before the test and cleared after it. The assertions read
 * the server's reports and deleted set. Results are checked both through library() summaries and
 * by reading manifest.json, events.jsonl and payload.json from the report directories.
 */
package com.privomex.pro.domain.diagnostics

import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.ReportsServer

/** The diagnostics jobs as the app runs them: the runtime over filesDir/diagnostics, the job service, the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val root get() = File(context.filesDir, "diagnostics")
    private lateinit var server: ReportsServer

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, and baseUrl() reports the one chosen.
        server = ReportsServer(0)
        // Set before any DiagnosticRuntime.create call in the tests, so the runtime posts to this
        // server.
        System.setProperty(DiagnosticRuntime.REPORTS_URL_SETTING, server.baseUrl())
    }

    @After
    fun stopServer() {
        server.close()
        // Cleared so no later test inherits the address of a closed server.
        System.clearProperty(DiagnosticRuntime.REPORTS_URL_SETTING)
    }

    /**
     * events.jsonl holds one JSON object per line, in recording order.
     */
    private fun events(id: String) = File(root, "reports/$id/events.jsonl").readLines().map(::JSONObject)
    private fun manifest(id: String) = JSONObject(File(root, "reports/$id/manifest.json").readText())
    /**
     * The key generator is injectable so a test can control how report ids sort. The store is
     * opened before it is returned.
     */
    private fun store(keys: () -> ByteArray = DiagnosticIds::newKey) = DiagnosticStore(
        File(context.filesDir, "plain"), DiagnosticDeviceInfo("acme", "box", 35), DiagnosticLauncherInfo(54, "1.5.34", "x86_64"),
        keyGenerator = keys, manualCapture = true,
    ).also { it.open(false) }

    @Test
    fun recordsOnlyDuringACaptureAndSanitizes() {
        val runtime = DiagnosticRuntime.create(context, false)
        // Without a capture nothing is recorded and no report is created.
        runtime.record("home", "BEFORE_CAPTURE", false, null, null, null)
        assertTrue(runtime.library().reports.isEmpty())

        runtime.startCapture()
        // A second start while a capture is running is refused.
        assertThrows(IllegalStateException::class.java) { runtime.startCapture() }
        // "nowhere" is not an accepted area, so this event is dropped.
        runtime.record("nowhere", "REFUSED", false, null, null, null)
        // The invalid code is kept as UNKNOWN rather than dropped, and the exception is stored
        // together with its class name.
        runtime.record("store", "bad code!", true, null, "inc-1", IllegalStateException("boom"))
        // Fields outside the accepted guest context, here "secret", are stripped, while
        // packageName survives into the manifest's contexts.
        runtime.record("container", "guest_start", false, JSONObject().put("packageName", "com.example.guest").put("userId", 3).put("secret", "x"), null, null)

        val report = runtime.library().reports.single()
        assertEquals("recording", report.status)
        // Dropping an event for a bad area does not mark the report partial.
        assertFalse("refusals outside a capture are not lost events", report.partial)
        val recorded = events(report.id)
        // Only the two accepted events remain, in order, and "guest_start" has been uppercased.
        assertEquals(listOf("UNKNOWN", "GUEST_START"), recorded.map { it.getString("code") })
        assertEquals("IllegalStateException", recorded[0].getJSONObject("exception").getString("type").substringAfterLast('.'))
        val guest = manifest(report.id).getJSONObject("contexts").toString()
        assertTrue(guest, guest.contains("com.example.guest") && !guest.contains("secret"))
    }

    @Test
    fun finishSealsAndBuildsThePayload() {
        val runtime = DiagnosticRuntime.create(context, false)
        runtime.startCapture()
        runtime.record("ota", "CHECK_FAILED", true, null, null, RuntimeException("offline"))
        val id = runtime.library().reports.single().id
        // finish seals the report: its status becomes ready, payload.json is written and the
        // file's SHA-256 is stored as payloadSha256 in the manifest.
        runtime.finish(id)

        val summary = runtime.library().reports.single()
        assertEquals("ready", summary.status)
        assertEquals(1, summary.failureCount)
        val bytes = File(root, "reports/$id/payload.json").readBytes()
        // The digest covers the exact bytes on disk, which is why it is computed before the bytes
        // are parsed.
        assertEquals(DiagnosticIds.sha256Hex(bytes), manifest(id).getString("payloadSha256"))
        val payload = JSONObject(String(bytes))
        assertEquals(id, payload.getString("reportId"))
        assertEquals("manual", payload.getString("sendMode"))
        assertEquals("CHECK_FAILED", payload.getJSONArray("events").getJSONObject(0).getString("code"))
    }

    @Test
    fun sendReachesTheServerThenLeavesTheDevice() {
        val runtime = DiagnosticRuntime.create(context, false)
        runtime.startCapture()
        runtime.record("home", "TILE_FAILED", true, null, null, null)
        val id = runtime.library().reports.single().id
        // Authorising moves the report to pending and schedules exactly one job, for
        // DiagnosticsJobService.
        runtime.authorizeSend(id)
        assertEquals("pending", runtime.library().reports.single().status)
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(DiagnosticsJobService::class.java.name, job.service.className)

        // runTransport returns false once nothing is left pending. The server keeps the payload
        // with a digest that matches its bytes.
        assertFalse("nothing left to send", runtime.runTransport())
        val received = server.reports.getValue(id)
        assertEquals(received.payloadSha256, DiagnosticIds.sha256Hex(received.payload))
        // On the runtime path, a delivered report is deleted locally.
        assertTrue("a delivered report is removed from this device", runtime.library().reports.isEmpty())
    }

    @Test
    fun deliveredReportKeepsItsReceiptWhenKeptLocally() {
        // A store built directly keeps the delivered report, with status sent and the receipt the
        // server issued.
        val store = store()
        val id = store.pendingReport()
        DiagnosticTransportRunner(store, server.baseUrl(), UrlConnectionHttpTransport(allowHttpLoopback = true)).run()
        val sent = store.library().reports.single()
        assertEquals("sent", sent.status)
        assertEquals(server.reports.getValue(id).receipt, sent.receipt)
    }

    @Test
    fun refusedAndUnreachableSends() {
        // each new report's id sorts after the last, so only its generation tells a copy from its source
        var last = ""
        // Draws keys until the derived report id sorts after the previous one, then remembers that
        // id.
        val store = store { generateSequence(DiagnosticIds::newKey).first { DiagnosticIds.reportId(it) > last }.also { last = DiagnosticIds.reportId(it) } }
        val id = store.pendingReport()
        val transport = UrlConnectionHttpTransport(allowHttpLoopback = true)

        // no server listening: a network retry with backoff
        server.close()
        // The old URL now refuses connections, so the attempt fails as NETWORK and leaves the
        // report pending with nextAttemptAt in the future.
        DiagnosticTransportRunner(store, server.baseUrl(), transport).run()
        assertEquals("pending", store.library().reports.single().status)
        assertEquals("NETWORK", manifest(store, id).getJSONObject("transport").getString("lastError"))
        assertTrue(manifest(store, id).getJSONObject("transport").getLong("nextAttemptAt") > System.currentTimeMillis())

        // the server deleted its copy: the report can only be sent again as a new copy
        server = ReportsServer(0)
        server.deleted.add(id)
        store.authorizeSend(id)
        DiagnosticTransportRunner(store, server.baseUrl(), transport).run()
        // The server's deleted answer leaves the report remote_unavailable, and a further
        // authorizeSend for it returns false.
        assertEquals("remote_unavailable", store.library().reports.single().status)
        assertFalse(store.authorizeSend(id))
        // The copy gets a later-sorting id and comes first in the library.
        val copy = store.copyAnalysis(id)!!
        assertEquals("the copy is the current analysis", copy, store.library().reports.first().id)
        // Removing all but the latest local report deletes only the original, so the copy is left
        // as the single report.
        assertEquals(1, store.deleteOld(DiagnosticCleanup.ALL_BUT_LATEST, localOnly = true))
        assertTrue(store.authorizeSend(copy))
        DiagnosticTransportRunner(store, server.baseUrl(), transport).run()
        assertEquals("sent", store.library().reports.single().status)
        // Only the copy reaches the server.
        assertEquals(1, server.reports.size)
    }

    @Test
    fun deleteOnDeviceAndServerAndRetryPendingDeletions() {
        val store = store()
        val id = store.pendingReport()
        val transport = UrlConnectionHttpTransport(allowHttpLoopback = true)
        DiagnosticTransportRunner(store, server.baseUrl(), transport).run()
        assertTrue(id in server.reports)

        // A server opened and closed at once gives a URL with nothing listening on it.
        val offline = ReportsServer(0).apply { close() }
        // Deleting a sent report removes it locally at once and queues a deletion on the server.
        assertTrue(store.delete(id))
        assertTrue(store.library().reports.isEmpty())
        var now = System.currentTimeMillis()
        // Runs five times against the closed server, with the clock 7 hours later each time, 35
        // hours in all. Afterwards the deletion is still queued but no longer counts as pending
        // transport.
        repeat(5) { DiagnosticTransportRunner(store, offline.baseUrl(), transport, clock = { now }).run(); now += 7 * 3_600_000L }
        assertEquals(1, store.library().pendingDeletions)
        assertFalse("the retry budget is spent", store.hasPendingTransport())

        // Re-arms the spent deletion, so the next run against the live server removes the remote
        // copy and empties the queue.
        store.retryPendingDeletions()
        assertTrue(store.hasPendingTransport())
        DiagnosticTransportRunner(store, server.baseUrl(), transport).run()
        assertFalse(id in server.reports)
        assertEquals(0, store.library().pendingDeletions)
    }

    @Test
    fun clearHistoryKeepsTheLatest() {
        val runtime = DiagnosticRuntime.create(context, false)
        runtime.startCapture()
        runtime.record("home", "FIRST", false, null, null, null)
        // The 5 ms pause gives the second analysis a later startedAt, which maxByOrNull relies on.
        Thread.sleep(5)
        // The first report stays in the library, and the second analysis takes the next event.
        runtime.newAnalysis()
        runtime.record("home", "SECOND", false, null, null, null)
        val latest = runtime.library().reports.maxByOrNull { it.startedAt }!!.id
        runtime.finish(latest)
        assertEquals(2, runtime.library().reports.size)

        // ALL_BUT_LATEST removes the one older report and keeps the finished latest one.
        assertEquals(1, runtime.deleteOld(DiagnosticCleanup.ALL_BUT_LATEST, localOnly = true))
        assertEquals(latest, runtime.library().reports.single().id)
    }

    @Test
    fun jobServiceSendsWhatIsPending() {
        // Starts from fresh process-wide Diagnostics state, so the single() below sees only this
        // test's report.
        com.privomex.pro.TestDevice.freshDiagnostics(context)
        Diagnostics.startCapture()
        Diagnostics.record("activation", "CODE_REFUSED", failure = true)
        val id = Diagnostics.library().reports.single().id
        Diagnostics.authorizeSend(id)

        val service = Robolectric.setupService(DiagnosticsJobService::class.java)
        // true means the job keeps working on another thread. The loop below polls every 20 ms,
        // for up to 10 s, until it finishes.
        assertTrue(service.onStartJob(null))
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(service).isJobFinished)
        // The job finished without asking to be rescheduled.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertTrue(id in server.reports)
        // Reached only if every assertion above passed.
        resetDiagnostics()
    }

    @Test
    fun hostCrashesReachTheStoreOrTheEmergencySpool() {
        val recorded = mutableListOf<Throwable>()
        val forwarded = mutableListOf<Throwable>()
        // The recorder stores the crash and then throws. The second function collects whatever is
        // handed on.
        val router = DiagnosticFatalRouter({ recorded += it; error("recorder broke") }, { _, e -> forwarded += e })
        val crash = IllegalStateException("crash")
        router.onUncaught(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), recorded)
        // The crash is still forwarded even though the recorder failed.
        assertEquals("a failing recorder still hands on", listOf<Throwable>(crash), forwarded)

        val store = store()
        store.startCapture()
        // Both captures of the same crash return true, yet the spool ends up holding a single
        // file.
        assertTrue(store.captureHostCrash(crash))
        assertTrue(store.captureHostCrash(crash))
        assertEquals(1, File(context.filesDir, "plain/emergency").listFiles()!!.size)
        // Opening a new store over the same directory moves the spooled crash into a report as a
        // HOST_JAVA_CRASH event and empties the spool.
        val reopened = store()
        val id = reopened.library().reports.single().id
        assertEquals("HOST_JAVA_CRASH", events(File(context.filesDir, "plain"), id).single().getString("code"))
        // The safe call covers listFiles() returning null when the spool directory no longer
        // exists.
        assertNull(File(context.filesDir, "plain/emergency").listFiles()?.firstOrNull())
    }

    private fun manifest(store: DiagnosticStore, id: String) = JSONObject(File(context.filesDir, "plain/reports/$id/manifest.json").readText())
    private fun events(base: File, id: String) = File(base, "reports/$id/events.jsonl").readLines().map(::JSONObject)

    private fun resetDiagnostics() {
        // Sets the private runtime field of Diagnostics back to null, so this test's runtime is
        // not reused.
        Diagnostics::class.java.getDeclaredField("runtime").apply { isAccessible = true }.set(Diagnostics, null)
    }
}

/** Starts a capture, records one failure and authorises its send: the id of that pending report. */
internal fun DiagnosticStore.pendingReport(): String {
    startCapture()
    record("home", "X", true, null, null, null)
    // single() needs the store to hold no other report. The result of authorizeSend is not
    // checked.
    return library().reports.single().id.also { authorizeSend(it) }
}
