/*
 * Sends JSON POST requests to a licensing panel server over HttpURLConnection and turns each reply
 * into a result object. Activation and validation go through post, which turns the HTTP status,
 * the body's "ok" flag and any exception type into ActivationResult fields and Diagnostics events.
 * The three store calls go through postStore, which returns only the status and parsed JSON, so
 * each caller builds its own StoreAccessResult or StoreRequestResult. Both helpers read baseUrl at
 * call time, so useBaseUrl must run before any request that should reach a different server.
 */
package com.privomex.pro.data.network

import com.privomex.pro.domain.diagnostics.Diagnostics
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

object PanelApiClient {

    /**
     * Volatile so a base URL set on one thread is seen by requests running on other threads. It
     * starts from the lux.panel.url setting, if set, and is changed afterwards only through useBaseUrl.
     */
    @Volatile
    var baseUrl: String = System.getProperty(PANEL_URL_SETTING, "https://panel.example")
        private set

    /** JVM system property that points the panel base URL at another host, e.g. this machine. */
    const val PANEL_URL_SETTING = "lux.panel.url"

    fun useBaseUrl(url: String) {
        baseUrl = url.trim().trimEnd('/')
    }

    fun activate(code: String, deviceId: String, fingerprint: String, appVersion: Int): ActivationResult {
        val body = JSONObject()
            .put("code", code)
            .put("deviceId", deviceId)
            .put("fingerprint", fingerprint)
            .put("appVersion", appVersion)
        // post labels diagnostics as ACTIVATION only for this exact path string.
        return post("/v1/activate", body)
    }

    fun validate(licenseId: String, deviceId: String): ActivationResult {
        val body = JSONObject()
            .put("licenseId", licenseId)
            .put("deviceId", deviceId)
        // Any path other than "/v1/activate" is logged by post as VALIDATION.
        return post("/v1/validate", body)
    }

    /** Solicita acesso a um app. */
    fun requestStoreAccess(appId: String, licenseId: String, deviceId: String, model: String): StoreRequestResult {
        val body = JSONObject()
            .put("licenseId", licenseId)
            .put("deviceId", deviceId)
            .put("model", model.take(120))
        val path = "/v1/store/apps/$appId/request-access"
        val (code, json) = postStore(path, body)
        // Status is kept on both success and failure, but a missing or blank value becomes null.
        val status = json?.optString("status")?.takeIf { it.isNotBlank() }
        // Success needs all three conditions: a 2xx code, a parsable body and "ok" true. A 200
        // whose body has ok false still counts as a failure.
        return if (code in 200..299 && json != null && json.optBoolean("ok")) {
            StoreRequestResult(true, status, json.optString("message"))
        } else {
            StoreRequestResult(
                ok = false, status = status,
                message = json?.optString("message").orEmpty().ifBlank {
                    if (code == 0) "Falha de rede ao solicitar o acesso." else "Solicitação não enviada."
                },
                networkError = code == 0,
            )
        }
    }

    /**
     * Interroga o catálogo da Loja (/v1/store/access). Mapeia o envelope `{ok, message, ...}`.
     * Offline/erro devolve ok=false.
     */
    fun storeAccess(licenseId: String, deviceId: String): StoreAccessResult {
        val body = JSONObject()
            .put("licenseId", licenseId)
            .put("deviceId", deviceId)
        val (code, json) = postStore("/v1/store/access", body)

        return if (code in 200..299 && json != null && json.optBoolean("ok")) {
            // On success the whole response object is passed on as raw, so callers read the
            // catalog fields themselves. Failure results carry no raw object.
            StoreAccessResult(ok = true, message = json.optString("message"), raw = json)
        } else {
            StoreAccessResult(
                ok = false,
                message = json?.optString("message").orEmpty().ifBlank {
                    if (code == 0) "Falha de rede ao consultar o acesso." else "Acesso não consultado."
                },
                networkError = code == 0,
            )
        }
    }

    /**
     * Obtém a receita sealed de um app (`POST /v1/store/apps/{appId}/recipe`), enviando a chave
     * PÚBLICA do dispositivo.
     */
    @Throws(JSONException::class)
    fun sealedRecipe(appId: String, licenseId: String, deviceId: String, publicKey: String): StoreAccessResult {
        val body = JSONObject()
            .put("licenseId", licenseId)
            .put("deviceId", deviceId)
            .put("publicKey", publicKey)
        val (code, json) = postStore("/v1/store/apps/$appId/recipe", body)
        // Same success rule as storeAccess; the recipe fields are read by the caller from raw.
        return if (code in 200..299 && json != null && json.optBoolean("ok")) {
            StoreAccessResult(ok = true, message = json.optString("message"), raw = json)
        } else {
            StoreAccessResult(
                ok = false,
                message = json?.optString("message").orEmpty().ifBlank {
                    if (code == 0) "Falha de rede ao obter a receita." else "Receita não entregue."
                },
                networkError = code == 0,
            )
        }
    }

    /** POST genérico da Loja. Devolve (statusCode, json?) — 0 = offline. */
    private fun postStore(path: String, body: JSONObject): Pair<Int, JSONObject?> {
        // A fresh id per call links the started event to its matching HTTP or failure event in
        // Diagnostics.
        val requestId = UUID.randomUUID().toString()
        Diagnostics.record("store", "ACCESS_REQUEST_STARTED", incidentId = requestId)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect timeout is 8 s and read timeout is 15 s. Exceeding either throws, and
                // the call is then reported as code 0.
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // Writing the body sends the request; responseCode then blocks until the reply
            // arrives.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val statusCode = connection.responseCode
            // Non-2xx replies are read from errorStream so the server's error message can still be
            // parsed. That stream may be null, which gives null text.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // Blank or non-JSON bodies give null instead of throwing, so the caller falls back to
            // its own message.
            val json = if (responseText.isNullOrBlank()) null else runCatching { JSONObject(responseText) }.getOrNull()
            Diagnostics.record("store", "ACCESS_REQUEST_HTTP_$statusCode", incidentId = requestId)
            statusCode to json
        } catch (error: Exception) {
            Diagnostics.record("store", "ACCESS_REQUEST_NETWORK_FAILED", failure = true, incidentId = requestId, error = error)
            // Any exception, including a malformed URL, becomes code 0.
            0 to null
        } finally {
            // Runs on every exit path, so the connection is released on success and on failure.
            connection?.disconnect()
        }
    }

    private fun post(path: String, body: JSONObject): ActivationResult {
        // context prefixes every diagnostics event name, for example VALIDATION_HTTP_403 or
        // ACTIVATION_TIMEOUT.
        val context = if (path == "/v1/activate") "ACTIVATION" else "VALIDATION"
        val requestId = UUID.randomUUID().toString()
        Diagnostics.record("activation", "${context}_STARTED", incidentId = requestId)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val statusCode = connection.responseCode
            Diagnostics.record("activation", "${context}_HTTP_$statusCode", incidentId = requestId)
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // Unlike postStore, a blank body becomes an empty object, so it still yields a result,
            // with ok false because "ok" is absent. Only text that fails to parse returns the
            // invalid-response result early, and the finally block still disconnects.
            val json = if (responseText.isNullOrBlank()) JSONObject() else runCatching { JSONObject(responseText) }.getOrNull()
                ?: run {
                    Diagnostics.record("activation", "${context}_INVALID_RESPONSE", failure = true, incidentId = requestId)
                    return ActivationResult(false, "Resposta inválida do painel.")
                }

            // Both the body flag and a 2xx status are required; for example, a 403 whose body says
            // ok true is still declined.
            val ok = json.optBoolean("ok") && statusCode in 200..299
            Diagnostics.record(
                "activation",
                when {
                    // Checked first, so any 5xx is logged as a server error and recorded as a
                    // failure, whatever the body says.
                    statusCode >= 500 -> "${context}_SERVER_ERROR"
                    ok -> "${context}_ACCEPTED"
                    else -> "${context}_DECLINED"
                },
                failure = statusCode >= 500,
                incidentId = requestId,
            )
            ActivationResult(
                ok = ok,
                message = json.optString("message").ifBlank { connection.responseMessage ?: "Sem resposta do painel." },
                licenseId = json.optString("licenseId").takeIf { it.isNotBlank() },
                expiresAtEpochMs = if (json.has("expiresAtEpochMs")) json.optLong("expiresAtEpochMs") else null,
                plan = json.optString("plan").takeIf { it.isNotBlank() },
                reason = json.optString("code").takeIf { it.isNotBlank() },
            )
        } catch (error: Exception) {
            // The exception type only picks the diagnostics suffix; the user sees the same message
            // for every kind.
            val kind = when (error) {
                is SocketTimeoutException -> "TIMEOUT"
                is UnknownHostException -> "DNS_ERROR"
                is SSLException -> "TLS_ERROR"
                else -> "NETWORK_ERROR"
            }
            Diagnostics.record("activation", "${context}_$kind", failure = true, incidentId = requestId, error = error)
            // networkError=true marks calls that ended in an exception, as distinct from a reply
            // that declined.
            ActivationResult(
                ok = false,
                message = "Falha de rede. Verifique o painel e tente novamente.",
                networkError = true,
            )
        } finally {
            connection?.disconnect()
        }
    }
}
