/*
 * Drains a diagnostic store's transport queue, doing remote deletions first and then report sends,
 * and caps how many of each one run handles. Each item is claimed with a begin call that returns a
 * ticket or null, and settled with a complete call that passes back the ticket's attempt. A send
 * checks the server's capabilities, enrolls the report with its key, uploads the payload and
 * accepts a valid receipt. Every HTTP or parse failure maps to a Retry, Permanent or
 * RemoteUnavailable outcome. run reports whether the store still has pending transport work, so a
 * caller can reschedule.
 */
package com.privomex.pro.domain.diagnostics

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal class DiagnosticTransportRunner(
    private val store: DiagnosticStore,
    baseUrl: String,
    private val transport: HttpTransport,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * Both due-filters use one timestamp taken at the start, so items that become due during the
     * run wait for a later run.
     */
    fun run(): Boolean {
        val started = clock()
        var deletionAttempts = 0
        for (reportId in store.pendingDeletionIds(started)) {
            // The counter counts ids tried, not successes, so with ten pending ids the ninth one
            // ends the loop even if some beginDelete calls returned null.
            if (deletionAttempts == MAX_DELETIONS_PER_RUN) break
            deletionAttempts++
            processDeletion(reportId, started)
        }
        var sendAttempts = 0
        for (reportId in store.pendingSendIds(started)) {
            if (sendAttempts == MAX_SENDS_PER_RUN) break
            sendAttempts++
            processSend(reportId, started)
        }
        return store.hasPendingTransport()
    }

    private fun processSend(reportId: String, started: Long) {
        // On a null ticket the report is skipped without any completion call.
        val ticket = store.beginSend(reportId, started) ?: return
        // Any exception from the three-step exchange becomes a Retry, NETWORK for I/O errors and
        // SENDER_ERROR otherwise, so one failing report cannot abort the loop.
        val outcome = try {
            send(ticket)
        } catch (_: IOException) {
            SendOutcome.Retry("NETWORK")
        } catch (_: Throwable) {
            SendOutcome.Retry("SENDER_ERROR")
        }
        // Unlike deletions, a send completion is stamped with a fresh clock reading rather than
        // the run's start time.
        store.completeSend(reportId, outcome, clock(), ticket.attempt)
    }

    private fun send(ticket: SendTicket): SendOutcome {
        val capabilities = transport.execute("GET", "$base/v1/diagnostics/capabilities", commonHeaders(null), null)
        // At every step only 200 and 201 count as success; any other code goes through
        // httpFailure.
        if (capabilities.code != 200 && capabilities.code != 201) return httpFailure(capabilities.code, capabilities.retryAfterMs)
        val support = parseObject(capabilities.body) ?: return SendOutcome.Permanent("PROTOCOL")
        // A missing enabled key counts as enabled, and only an explicit false stops the send.
        if (support.has("enabled") && !support.optBoolean("enabled", true)) return SendOutcome.Permanent("SERVER_UNSUPPORTED")
        // When the server lists schemaVersions, the payload's schema must appear in that list;
        // with no list, any schema is sent.
        support.optJSONArray("schemaVersions")?.let { supported ->
            if (!supported.containsVersion(payloadSchema(ticket.payload))) return SendOutcome.Permanent("SERVER_UNSUPPORTED")
        }

        // The report key is sent on enroll and upload, but not on the capabilities request.
        val authorization = "ReportKey ${ticket.keyBase64Url}"
        val enroll = JSONObject()
            .put("schemaVersion", payloadSchema(ticket.payload))
            .put("reportId", ticket.reportId)
            .put("installationId", ticket.installationId)
            .put("payloadSha256", ticket.payloadSha256)
        val enrolled = transport.execute(
            "POST",
            "$base/v1/diagnostics/enroll",
            commonHeaders(authorization),
            enroll.toString().toByteArray(Charsets.UTF_8)
        )
        if (enrolled.code != 200 && enrolled.code != 201) return httpFailure(enrolled.code, enrolled.retryAfterMs)
        val enrollResponse = parseObject(enrolled.body) ?: return SendOutcome.Permanent("PROTOCOL")
        // A reply that is not ok, or that echoes a different reportId, is a permanent PROTOCOL
        // failure and is not retried.
        if (!enrollResponse.optBoolean("ok", false) || enrollResponse.optString("reportId") != ticket.reportId) {
            return SendOutcome.Permanent("PROTOCOL")
        }

        val upload = transport.execute("POST", "$base/v1/diagnostics/reports", commonHeaders(authorization), ticket.payload)
        if (upload.code != 200 && upload.code != 201) return httpFailure(upload.code, upload.retryAfterMs)
        // A successful upload without a valid receipt is still a permanent failure.
        val accepted = acceptedReceipt(upload.body, ticket.reportId) ?: return SendOutcome.Permanent("PROTOCOL")
        return SendOutcome.Delivered(accepted)
    }

    private fun processDeletion(reportId: String, started: Long) {
        val ticket = store.beginDelete(reportId, started) ?: return
        val response = try {
            transport.execute(
                "DELETE",
                "$base/v1/diagnostics/reports/${ticket.reportId}",
                commonHeaders("ReportKey ${ticket.keyBase64Url}"),
                null
            )
        } catch (_: IOException) {
            // Deletion completions are stamped with the run's start time, not a fresh clock
            // reading.
            store.completeDelete(reportId, success = false, error = "NETWORK", now = started, attempt = ticket.attempt)
            return
        } catch (_: Throwable) {
            store.completeDelete(reportId, success = false, error = "SENDER_ERROR", now = started, attempt = ticket.attempt)
            return
        }
        if (response.deletionConfirmed(ticket.reportId)) {
            store.completeDelete(reportId, success = true, error = null, now = started, attempt = ticket.attempt)
            return
        }

        // In the final flag, retryable beats permanent. A 404 is in 400..499 but retryable, so it
        // is retried as HTTP_404. A 403 is permanent. A 200 with an unconfirming body is permanent
        // PROTOCOL. A 302 is neither, so it fails as non-permanent HTTP_302.
        val retryable = response.code == 404 || response.code == 408 || response.code == 429 || response.code in 500..599
        val permanent = response.code in 400..499 || response.code == 200 || response.code == 201
        val error = when {
            response.code == 200 || response.code == 201 -> "PROTOCOL"
            else -> "HTTP_${response.code}"
        }
        store.completeDelete(
            reportId = reportId,
            success = false,
            error = error,
            now = started,
            attempt = ticket.attempt,
            retryAfterMs = response.retryAfterMs,
            permanent = permanent && !retryable
        )
    }

    /**
     * Content-Type is set on every request, including the bodiless GET and DELETE, while
     * Authorization is added only when one is given.
     */
    private fun commonHeaders(authorization: String?): Map<String, String> = buildMap {
        put("Accept", "application/json")
        put("User-Agent", "LUX-ISO-diagnostics/1")
        authorization?.let { put("Authorization", it) }
        put("Content-Type", "application/json; charset=utf-8")
    }

    /**
     * Specific codes are checked before ranges. 404 is a permanent SERVER_UNSUPPORTED here,
     * although deletions retry it. Only 429 carries retryAfterMs, so 503 retries with no delay.
     * 202..299 become PROTOCOL because callers have already filtered out 200 and 201. 1xx and 3xx
     * fall to Retry.
     */
    private fun httpFailure(code: Int, retryAfterMs: Long?): SendOutcome = when {
        code == 404 || code == 405 || code == 501 -> SendOutcome.Permanent("SERVER_UNSUPPORTED")
        code == 409 -> SendOutcome.Permanent("HTTP_409")
        code == 410 -> SendOutcome.RemoteUnavailable("REMOTE_DELETED")
        code == 429 -> SendOutcome.Retry("HTTP_429", retryAfterMs)
        code == 401 || code == 403 -> SendOutcome.Permanent("HTTP_$code")
        code in 500..599 -> SendOutcome.Retry("HTTP_$code")
        code in 400..499 -> SendOutcome.Permanent("HTTP_$code")
        code in 202..299 -> SendOutcome.Permanent("PROTOCOL")
        else -> SendOutcome.Retry("HTTP_$code")
    }

    // Any schema other than 2, or an unreadable payload, counts as schema 1.
    private fun payloadSchema(bytes: ByteArray): Int = runCatching {
        JSONObject(String(bytes, Charsets.UTF_8)).optInt("schemaVersion", 1)
    }.getOrDefault(1)
        .let { schema ->
            if (schema == 2) schema else 1
        }

    /**
     * Parse errors yield null, which callers turn into a PROTOCOL outcome or a failed check.
     */
    private fun parseObject(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    /**
     * The body is parsed twice, once here and again in receipt. All four checks must pass before
     * the receipt string is returned.
     */
    private fun acceptedReceipt(body: String, reportId: String): String? {
        val response = parseObject(body) ?: return null
        if (!response.optBoolean("ok", false)) return null
        if (response.optString("reportId") != reportId) return null
        if (response.optLong("receivedAt", 0L) <= 0L) return null
        return receipt(body)
    }

    private fun HttpResult.deletionConfirmed(reportId: String): Boolean {
        // A 410 counts as a confirmed deletion without reading the body.
        if (code == 410) return true
        if (code != 200) return false
        val response = parseObject(body) ?: return false
        return response.optBoolean("ok", false) &&
            response.optString("reportId") == reportId &&
            response.optBoolean("deleted", false)
    }

    private fun JSONArray.containsVersion(expected: Int): Boolean {
        for (index in 0 until length()) {
            // payloadSchema only yields 1 or 2, so entries that read as 0 through optInt never
            // match.
            if (optInt(index) == expected) return true
        }
        return false
    }

    private fun receipt(body: String): String? {
        val identifier = try {
            JSONObject(body).optString("receipt")
        } catch (_: Throwable) {
            return null
        }.trim()
        // A missing receipt key gives an empty string and is rejected by the length check;
        // "abc:1.x" passes, "a b" fails on the space.
        if (identifier.length !in 1..200) return null
        identifier.forEach { character ->
            if (!character.isLetterOrDigit() && character !in "_.:-") return null
        }
        return identifier
    }

    companion object {
        /**
         * Deletions get twice the per-run budget of sends.
         */
        private const val MAX_DELETIONS_PER_RUN = 8
        private const val MAX_SENDS_PER_RUN = 4
    }
}
