/*
 * A single-method interface, so a lambda can perform one HTTP request. The runner catches any
 * IOException or URISyntaxException it throws.
 */
package com.privomex.pro.domain.diagnostics

import java.io.IOException
import java.net.URISyntaxException

internal fun interface HttpTransport {
    @Throws(IOException::class, URISyntaxException::class)
    fun execute(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult
}
