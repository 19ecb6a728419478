/*
 * Exercises PanelApiClient and the activation and store-access helpers over HTTP against local
 * servers. Two tests use PanelServer for its refusals and call counts, then close it to get the
 * network-failure messages. The third serves whatever status and body the test sets, showing that
 * a reply is taken as accepted only with status 200 and a true ok flag together.
 */
package com.privomex.pro.data.network

import com.privomex.pro.RequestStoreAccessMessage
import com.privomex.pro.domain.license.LicenseSession
import com.privomex.pro.requestActivation
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.PanelServer

@RunWith(RobolectricTestRunner::class)
class PanelApiClientTest {
    private val panel = PanelServer(0)
    private val session = LicenseSession("L-1", "device-1", Long.MAX_VALUE, "pro")

    /**
     * JUnit builds one instance per test, so every test's client points at that test's panel
     * before any call is made.
     */
    init {
        PanelApiClient.useBaseUrl(panel.baseUrl())
    }

    @After
    fun stop() = panel.close()

    @Test
    fun activationIsRefusedWithThePanelsMessage() {
        val result = requestActivation("123456", "device-1")
        assertFalse(result.ok)
        assertEquals("Código de ativação inválido ou expirado.", result.message)
        assertEquals("invalid_code", result.reason)
        assertNull(result.licenseId)
        assertFalse(result.networkError)
        // The count shows that exactly one request reached the activate endpoint.
        assertEquals(1, panel.calls["/v1/activate"])

        // Once the panel is closed the same call cannot connect, so networkError is set and the
        // client's own message replaces the panel's.
        panel.close()
        val offline = requestActivation("123456", "device-1")
        assertTrue(offline.networkError)
        assertEquals("Falha de rede. Verifique o painel e tente novamente.", offline.message)
    }

    @Test
    fun storeAccessAndEarlyAccessRequestsAreRefused() {
        val access = PanelApiClient.storeAccess(session.licenseId, session.deviceId)
        assertFalse(access.ok)
        assertEquals("A Loja exige uma licença ativa.", access.message)
        assertNull(access.raw)
        // RequestStoreAccessMessage is invoked as a function and returns the text to show, here
        // the panel's refusal.
        assertEquals("Pedido de acesso antecipado recusado.", RequestStoreAccessMessage("app-1", session)())
        assertEquals(1, panel.calls["/v1/store/apps/app-1/request-access"])
        assertFalse(PanelApiClient.sealedRecipe("app-1", session.licenseId, session.deviceId, "key").ok)

        // Closing the panel switches requestStoreAccess to its network-failure path and message.
        panel.close()
        val offline = PanelApiClient.requestStoreAccess("app-1", session.licenseId, session.deviceId, "box")
        assertTrue(offline.networkError)
        assertEquals("Falha de rede ao solicitar o acesso.", offline.message)
    }

    @Test
    fun statusAndBodyFlagMustBothAgree() {
        // The handler captures these vars, so reassigning them changes the next reply without
        // restarting the server.
        var status = 200
        var body = ""
        // Port 0 lets the system pick a free port, bound to loopback only.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readAllBytes()
                val bytes = body.toByteArray()
                // For the HttpServer API, -1 means no response body, which is used for the
                // blank-body case; otherwise the exact length is declared.
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        PanelApiClient.useBaseUrl("http://127.0.0.1:${server.address.port}/")
        try {
            body = """{"ok":true,"message":"Ativado","licenseId":"L-9","expiresAtEpochMs":99,"plan":"pro"}"""
            val granted = PanelApiClient.activate("123456", "d", "fp", 54)
            assertTrue(granted.ok)
            assertEquals(99L, granted.expiresAtEpochMs)
            assertEquals("L-9", granted.licenseId)

            // The body still says ok true, so only the 403 status makes the client decline.
            status = 403
            assertFalse("a 403 with ok true is declined", PanelApiClient.activate("123456", "d", "fp", 54).ok)
            status = 200
            body = """{"ok":false,"message":"Não"}"""
            assertEquals("Não", PanelApiClient.validate("L", "d").message)
            // A body that is not JSON yields the client's generic invalid-response message instead
            // of the panel's.
            body = "not json"
            assertEquals("Resposta inválida do painel.", PanelApiClient.validate("L", "d").message)
            body = ""
            assertFalse("a blank body has no ok flag", PanelApiClient.validate("L", "d").ok)
            body = """{"ok":true,"apps":[]}"""
            assertTrue(PanelApiClient.storeAccess("L", "d").raw!!.has("apps"))
            // Status 500 with ok true is declined, and storeAccess gives its own message rather
            // than one from the body.
            status = 500
            body = """{"ok":true}"""
            assertFalse(PanelApiClient.storeAccess("L", "d").ok)
            assertEquals("Acesso não consultado.", PanelApiClient.storeAccess("L", "d").message)
        } finally {
            server.stop(0)
        }
    }
}
