package com.privomex.pro.domain.diagnostics

import java.io.IOException
import java.net.URI
import java.util.Locale

internal object DiagnosticEndpoints {
    @Throws(IOException::class)
    fun check(url: String, allowHttpLoopback: Boolean) {
        val value = runCatching { URI(url) }.getOrElse { throw IOException("URL de diagnóstico rejeitada.") }
        if (!value.userInfo.isNullOrEmpty() || !value.fragment.isNullOrEmpty()) {
            throw IOException("URL de diagnóstico rejeitada.")
        }
        val scheme = value.scheme?.lowercase(Locale.US)
        // Brackets are removed so that "[::1]" compares as "::1".
        val host = value.host?.lowercase(Locale.US)?.removePrefix("[")?.removeSuffix("]")
        if (host.isNullOrEmpty()) throw IOException("URL de diagnóstico rejeitada.")
        if (scheme == "https") return
        if (!allowHttpLoopback || scheme != "http" || !isLoopback(host)) {
            throw IOException("URL de diagnóstico rejeitada.")
        }
    }

    private fun isLoopback(host: String): Boolean = host == "localhost" ||
        host == "127.0.0.1" || host == "::1"
}
