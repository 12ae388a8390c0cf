package ai.melrilor.sdk

import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: configure and start. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val backend = BackendStandIn().start()

    @After fun stop() = backend.stop()

    private fun instance(token: String) =
        MelrilorSDK.initialize(RuntimeEnvironment.getApplication(), MelrilorSDK.Builder().setToken(token).build())

    @Test fun startsAgainstTheTokensApiUrlAndClears() = runBlocking {
        val token = backend.mintToken("wf-kyc-demo")
        val sdk = instance(token)
        assertEquals("1.0.12", MelrilorSDK.getVersion())
        var error: MelrilorError? = null
        // Only the second callback is captured; its staying null is what shows that start
        // succeeded.
        sdk.startVerification({}, { error = it }, {})
        assertNull(error)
        assertEquals("wf-kyc-demo", sdk.getDecodedJWT()?.workflowId)
        assertEquals(token, sdk.getAccessToken())
        assertEquals(backend.url, sdk.getAPIService().baseURL)
        // The token service follows the token's URL too: its refresh reaches the backend.
        assertNotEquals(token, sdk.getTokenService().refreshAccessToken(sdk.getDecodedJWT()!!.refreshToken, backend.organisationId, backend.clientId))

        // As the view does: a URL ending in /postdata is reduced to its base, and the services follow it.
        sdk.updateAPIServiceUrl(backend.url + "/postdata")
        assertEquals(backend.url, sdk.getAPIService().baseURL)
        assertEquals("wf-kyc-demo", sdk.getWorkflowService().getWorkflow("wf-kyc-demo", backend.clientId, token).id)

        sdk.clear()
        assertNull(sdk.getAccessToken())
        assertNull(sdk.getDecodedJWT())
        // After clear, the API base URL no longer points at the token's backend.
        assertNotEquals(backend.url, sdk.getAPIService().baseURL)
    }

    @Test fun refusesMissingTokenAndReportsBadTokensToOnError() = runBlocking {
        assertThrows(IllegalArgumentException::class.java) { MelrilorSDK.Builder().build() }

        val errors = mutableListOf<MelrilorError>()
        instance("not-a-jwt").startVerification({ fail() }, { errors += it }, {})
        // A negative expiresInSeconds of -60 mints a token that expired a minute before it is
        // used.
        instance(backend.mintToken("wf-kyc-demo", expiresInSeconds = -60)).startVerification({ fail() }, { errors += it }, {})
        // The errors arrive in call order: a decode error for the malformed string, then an expiry
        // error. The first callback fails the test if either token is accepted.
        assertEquals(listOf("JWT_DECODE_ERROR", "JWT_EXPIRED"), errors.map { it.errorCode })
    }
}
