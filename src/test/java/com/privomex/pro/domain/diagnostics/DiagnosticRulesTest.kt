/*
 * Checks the diagnostics input rules and the upload outcomes against in-process fakes. The
 * sanitizer test feeds in raw strings, a deep stack and an oversized thread dump, then asserts
 * what is kept, normalised or dropped. The transport test builds a fresh store under
 * filesDir/rules with one authorised report and runs DiagnosticTransportRunner once against a
 * scripted HttpTransport. It then reads the outcome back from that report's manifest. The endpoint
 * test pins which URLs DiagnosticEndpoints and UrlConnectionHttpTransport accept.
 */
package com.privomex.pro.domain.diagnostics

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sanitizerRules() {
        // Areas are trimmed and lowercased, and an area outside the accepted set, such as
        // "network", yields null.
        assertEquals("ota", DiagnosticSanitizer.area(" OTA "))
        assertNull(DiagnosticSanitizer.area("network"))
        // Codes are uppercased. A code that starts with a digit, or one 65 characters long,
        // becomes "UNKNOWN" instead of null.
        assertEquals("GUEST.START-1", DiagnosticSanitizer.code("guest.start-1"))
        assertEquals("UNKNOWN", DiagnosticSanitizer.code("1BAD"))
        assertEquals("UNKNOWN", DiagnosticSanitizer.code("A".repeat(65)))
        // Identifiers are refused outright as null, here for 97 characters or an inner space.
        assertNull(DiagnosticSanitizer.identifier("a".repeat(97)))
        assertNull(DiagnosticSanitizer.identifier("has space"))
        assertEquals("a b", DiagnosticSanitizer.text("a\u0000\n  b", 10))
        assertNull(DiagnosticSanitizer.packageName("nodots"))
        // A guest object holding only a userId of 100_000 keeps no field and yields null.
        assertNull("a guest with nothing accepted", DiagnosticSanitizer.guest(JSONObject().put("userId", 100_000)))

        fun recurse(n: Int): Nothing = if (n == 0) throw IllegalStateException("deep") else recurse(n - 1)
        // 50 nested calls give a trace whose top frames all repeat the same local function.
        val deep = runCatching { recurse(50) }.exceptionOrNull()!!
        val frames = DiagnosticSanitizer.exception(deep, 3)!!.getJSONArray("frames")
        assertEquals(3, frames.length())
        // Of the 3 frames allowed, only one may belong to recurse, so the repeats are merged
        // rather than filling the limit.
        assertEquals("repeated frames collapse", 1, (0 until frames.length()).count { frames.getJSONObject(it).getString("method").startsWith("sanitizerRules\$recurse") })

        val threads = org.json.JSONArray()
        // 40 threads of 48 frames each, far beyond the size limit checked below.
        repeat(40) { t -> threads.put(JSONObject().put("name", "t$t").put("frames", org.json.JSONArray().apply { repeat(48) { put("com.example.Frame$it.method$it(Frame.java:$it)") } })) }
        val evidence = DiagnosticSanitizer.evidence(JSONObject().put("trace", JSONObject().put("threads", threads)))
        // The evidence may be dropped entirely, but if it is kept, its JSON text must fit in 8192
        // bytes.
        assertTrue(evidence == null || evidence.toString().toByteArray().size <= 8192)
    }

    private fun storeWithPendingReport(): Pair<DiagnosticStore, String> {
        // manualCapture lets the test start the capture itself through pendingReport.
        val store = DiagnosticStore(File(context.filesDir, "rules"), DiagnosticDeviceInfo("acme", "box", 35), DiagnosticLauncherInfo(54, "1.5.34", "x86_64"), manualCapture = true)
        store.open(false)
        return store to store.pendingReport()
    }

    /**
     * The runner writes its outcome, lastError and nextAttemptAt, into the transport object of
     * manifest.json.
     */
    private fun lastError(id: String) = JSONObject(File(context.filesDir, "rules/reports/$id/manifest.json").readText()).getJSONObject("transport")

    /** Answers capabilities and enroll as a good server would, then gives [upload] for the report. */
    private fun server(upload: (String) -> HttpResult) = HttpTransport { _, url, _, body ->
        when {
            url.endsWith("/capabilities") -> HttpResult(200, """{"schemaVersions":[2]}""", null)
            // The enroll answer echoes the reportId from the request body, so enrolment succeeds
            // for whatever report is sent and only the upload answer varies.
            url.endsWith("/enroll") -> HttpResult(200, JSONObject().put("ok", true).put("reportId", JSONObject(String(body!!)).getString("reportId")).toString(), null)
            else -> upload(url)
        }
    }

    @Test
    fun transportRunnerErrorBranches() {
        // Each upload answer is paired with the status the report must end in and its lastError
        // code. 503 and 429 stay pending for a retry, while 404, 403 and an unexpected 202 end in
        // error.
        val cases = listOf(
            HttpResult(503, "", null) to ("pending" to "HTTP_503"),
            HttpResult(429, "", 60_000L) to ("pending" to "HTTP_429"),
            HttpResult(404, "", null) to ("error" to "SERVER_UNSUPPORTED"),
            HttpResult(403, "", null) to ("error" to "HTTP_403"),
            HttpResult(202, "", null) to ("error" to "PROTOCOL"),
        )
        for ((answer, expected) in cases) {
            // Wiping the directory gives each case a store with exactly one report, which single()
            // requires.
            File(context.filesDir, "rules").deleteRecursively()
            val (store, id) = storeWithPendingReport()
            val now = System.currentTimeMillis()
            // The clock is pinned to now so the Retry-After deadline can be compared exactly.
            DiagnosticTransportRunner(store, "https://reports.example", server { answer }, clock = { now }).run()
            assertEquals("$answer", expected.first, store.library().reports.single().status)
            assertEquals(expected.second, lastError(id).getString("lastError"))
            // With 60_000 ms in the answer, the next attempt is set to now + 60_000.
            if (answer.code == 429) assertEquals("Retry-After sets the next attempt", now + 60_000L, lastError(id).getLong("nextAttemptAt"))
        }

        File(context.filesDir, "rules").deleteRecursively()
        val (store, id) = storeWithPendingReport()
        // A 201 that otherwise looks like success, but whose receipt contains spaces, still ends
        // as PROTOCOL.
        val wrongReceipt = server { HttpResult(201, JSONObject().put("ok", true).put("reportId", id).put("receivedAt", 1).put("receipt", "no spaces allowed").toString(), null) }
        DiagnosticTransportRunner(store, "https://reports.example", wrongReceipt).run()
        assertEquals("PROTOCOL", lastError(id).getString("lastError"))

        File(context.filesDir, "rules").deleteRecursively()
        val (other, otherId) = storeWithPendingReport()
        // A transport that throws IOException is recorded as NETWORK.
        DiagnosticTransportRunner(other, "https://reports.example", { _, _, _, _ -> throw IOException("down") }).run()
        assertEquals("NETWORK", lastError(otherId).getString("lastError"))
    }

    @Test
    fun endpointsAcceptHttpsAndLoopbackOnlyWhenAllowed() {
        // https passes with the flag false. http passes only for loopback and only with the flag
        // true. An https URL carrying userinfo is refused.
        DiagnosticEndpoints.check("https://reports.example/v1", false)
        DiagnosticEndpoints.check("http://127.0.0.1:8080/v1", true)
        assertThrows(IOException::class.java) { DiagnosticEndpoints.check("http://127.0.0.1:8080/v1", false) }
        assertThrows(IOException::class.java) { DiagnosticEndpoints.check("http://reports.example/v1", true) }
        assertThrows(IOException::class.java) { DiagnosticEndpoints.check("https://user@reports.example/v1", false) }
        // The transport applies the same rule itself: with loopback http not allowed, a call to
        // localhost ends in IOException.
        assertThrows(IOException::class.java) { UrlConnectionHttpTransport(allowHttpLoopback = false).execute("GET", "http://localhost:1/", emptyMap(), null) }
    }
}
