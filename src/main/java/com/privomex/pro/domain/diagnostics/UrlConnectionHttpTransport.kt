package com.privomex.pro.domain.diagnostics

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * HttpTransport over HttpURLConnection. The URL is checked first; redirects are not followed,
 * since the runner treats a 3xx as a result of its own. Plain http to this machine passes only
 * when the reports URL setting points the app here.
 */
internal class UrlConnectionHttpTransport(
    private val allowHttpLoopback: Boolean = System.getProperty(DiagnosticRuntime.REPORTS_URL_SETTING) != null,
) : HttpTransport {
    override fun execute(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult {
        DiagnosticEndpoints.check(url, allowHttpLoopback)
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return HttpResult(code, stream?.use(::readCapped).orEmpty(), retryAfterMs(connection.getHeaderField("Retry-After")))
        } finally {
            connection.disconnect()
        }
    }

    private fun readCapped(input: InputStream): String =
        String(input.readNBytes(MAX_BODY_BYTES), Charsets.UTF_8)

    /** Retry-After in delta-seconds or as an HTTP date; null when absent or unreadable. */
    private fun retryAfterMs(value: String?): Long? {
        val text = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        text.toLongOrNull()?.let { return if (it >= 0) it * 1000 else null }
        return runCatching {
            java.time.ZonedDateTime.parse(text, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli() - System.currentTimeMillis()
        }.getOrNull()?.coerceAtLeast(0L)
    }

    private companion object {
        const val TIMEOUT_MS = 20_000
        const val MAX_BODY_BYTES = 64 * 1024
    }
}
