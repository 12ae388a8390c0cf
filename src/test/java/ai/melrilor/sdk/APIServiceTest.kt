package ai.melrilor.sdk

import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.RawAPIResponse
import ai.melrilor.sdk.models.VerificationAPIResponse
import ai.melrilor.sdk.services.APIService
import ai.melrilor.sdk.services.VerificationAPIResponseType
import ai.melrilor.sdk.stubs.BackendStandIn
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the HTTP client. */
@RunWith(RobolectricTestRunner::class)
class APIServiceTest {
    private val backend = BackendStandIn().start()

    /** The stand-in has no multipart or GET route: this echo server replies with what it got, with the status its path names. */
    private val echo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The "/" context matches every path, so "/401" reaches this same handler.
        createContext("/") { ex ->
            val got = mapOf("method" to ex.requestMethod, "type" to ex.requestHeaders.getFirst("Content-Type"),
                "auth" to ex.requestHeaders.getFirst("Authorization"), "body" to ex.requestBody.readBytes().decodeToString())
            val bytes = Gson().toJson(got).toByteArray()
            // For "/401", dropping the leading slash leaves "401", so the reply is 401. For "/",
            // it leaves an empty string, which does not parse, so the reply is 200.
            ex.sendResponseHeaders(ex.requestURI.path.drop(1).toIntOrNull() ?: 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After fun stop() { backend.stop(); echo.stop(0) }

    private val workflowRequest = mapOf("menu" to "flow", "method" to "getVerificationWorkflowById", "work_flow_id" to "wf-kyc-demo")

    private fun error(block: suspend () -> Unit): MelrilorError =
        try { runBlocking { block() }; throw AssertionError("no error") } catch (e: MelrilorError) { e }

    @Test fun postsJsonInBothForms() = runBlocking {
        val session = Session(backend.mintToken("wf-kyc-demo"))
        val api = session.sdk.getAPIService()
        // The token-string overload and the explicit header map must reach the backend the same
        // way, and both must get back a result made of three dot-separated parts.
        val withToken: RawAPIResponse = api.post("/postdata", workflowRequest, session.token)
        val withHeaders: RawAPIResponse = api.post("/postdata", workflowRequest, mapOf("Authorization" to "Bearer ${session.token}"))
        for (reply in listOf(withToken, withHeaders)) {
            assertNull(reply.error)
            assertEquals(3, reply.result!!.split(".").size)
        }
    }

    @Test fun a401IsHandedBackOrThrownAndOtherFailuresThrow() = runBlocking {
        val api = Session(backend.mintToken("wf-kyc-demo")).sdk.getAPIService()
        val body = Gson().toJson(workflowRequest)
        val bearer = mapOf("Authorization" to "Bearer forged")
        val type = VerificationAPIResponseType().type
        // With the default arguments, a 401 comes back as a value carrying httpStatusCode and the
        // backend's error text. Passing false as the last argument, in the next assertion, makes
        // the same call throw "HTTP 401" instead.
        val handed: VerificationAPIResponse = api.postWithHeaders("/postdata", body, bearer, type)
        assertEquals(401, handed.httpStatusCode)
        assertEquals("Token not issued here", handed.error)

        assertEquals("HTTP 401", error { api.postWithHeaders<VerificationAPIResponse>("/postdata", body, bearer, type, false) }.message?.take(8))
        assertEquals("HTTP 401", error { api.post<Map<String, String>, RawAPIResponse>("/postdata", workflowRequest, "forged") }.message?.take(8))
        // A malformed body gets a 400, which throws even on the default path, so here only a 401
        // is returned as a value.
        assertEquals("HTTP 400", error { api.postWithHeaders<VerificationAPIResponse>("/postdata", "not json", bearer, type) }.message?.take(8))
        // Once the backend is stopped the connection fails, which surfaces as NetworkError and not
        // as an HTTP error.
        backend.stop()
        assertTrue(error { api.post<Map<String, String>, RawAPIResponse>("/postdata", workflowRequest) } is MelrilorError.NetworkError)
    }

    @Test fun postsMultipartAndGets() = runBlocking {
        val api = APIService("http://${InetAddress.getLoopbackAddress().hostAddress}:${echo.address.port}")
        // The headers include a lower-case content-type of application/json, yet the echoed type
        // must start with multipart/form-data.
        val headers = mapOf("Authorization" to "Bearer t", "content-type" to "application/json")
        val sent: Map<String, String> = api.postMultipart("/", mapOf("menu" to "upload"),
            mapOf("front" to ("front.jpg" to byteArrayOf(0xFF.toByte(), 0xD8.toByte()))), headers, Map::class.java)
        assertTrue(sent["type"]!!.startsWith("multipart/form-data; boundary="))
        assertEquals("Bearer t", sent["auth"])
        // The text part carries a Content-Length of 6, the byte length of "upload".
        assertTrue(sent["body"]!!.contains("name=\"menu\"\r\nContent-Length: 6\r\n\r\nupload"))
        assertTrue(sent["body"]!!.contains("name=\"front\"; filename=\"front.jpg\"\r\nContent-Type: image/jpeg"))
        // A 401 on a multipart post is also returned as a value through the response type.
        val handed: VerificationAPIResponse = api.postMultipart("/401", mapOf("menu" to "upload"), emptyMap(), headers, VerificationAPIResponseType().type)
        assertEquals(401, handed.httpStatusCode)

        val got: Map<String, String> = api.get("/", "t")
        assertEquals(listOf("GET", "Bearer t"), listOf(got["method"], got["auth"]))
        // A 401 on a GET throws.
        assertEquals("HTTP 401", error { api.get<Map<String, String>>("/401") }.message?.take(8))
    }
}
