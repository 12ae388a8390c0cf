package ai.melrilor.sdk

import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.stubs.BackendStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: tokens (decoding, stored tokens with expiry, refresh). */
@RunWith(RobolectricTestRunner::class)
class TokenServiceTest {
    private val backend = BackendStandIn().start()

    @After fun stop() = backend.stop()

    /**
     * The AssertionError thrown when the block returns normally is not a MelrilorError, so it
     * escapes the catch and fails the test. An error of another subtype makes the reified cast
     * throw ClassCastException, which fails the test too.
     */
    private inline fun <reified E : MelrilorError> fails(noinline block: suspend () -> Unit): E =
        try { runBlocking { block() }; throw AssertionError("no error") } catch (e: MelrilorError) { e as E }

    @Test fun decodesAndRefreshesAToken() = runBlocking {
        // The config claim is minted as a string and must come back as the same string, spaces
        // included.
        val session = Session(backend.mintToken("wf-kyc-demo", config = "[1, 2, 3]"))
        val tokens = session.tokens
        val decoded = session.decoded
        assertEquals(listOf("wf-kyc-demo", "client-demo", 101, backend.url, "[1, 2, 3]"),
            listOf(decoded.workflowId, decoded.clientId, decoded.organisationId, decoded.apiUrl, decoded.config))
        assertEquals(decoded, tokens.decodeJWTManually(session.token))
        assertFalse(tokens.isTokenExpired(session.token))
        // Expiry is reported in milliseconds; the window of 3,500,000 to 3,600,000 expects a token
        // lasting about an hour, with up to 100 seconds of slack.
        assertTrue(tokens.getTimeUntilExpiration(session.token)!! in 3_500_000L..3_600_000L)

        // A successful refresh also stores the new access token and a rotated refresh token, which
        // the last three assertions check.
        val fresh = tokens.refreshAccessToken(decoded.refreshToken, decoded.organisationId, decoded.clientId)
        assertNotEquals(session.token, fresh)
        assertEquals("wf-kyc-demo", tokens.decodeJWT(fresh).workflowId)
        assertEquals(fresh, tokens.getAccessToken())
        assertFalse(tokens.isAccessTokenExpired())
        assertNotEquals(decoded.refreshToken, tokens.getRefreshToken())
    }

    @Test fun badExpiredAndIncompleteTokensAreRefused() {
        val tokens = Session(backend.mintToken("wf-kyc-demo")).tokens
        val expired = backend.mintToken("wf-kyc-demo", expiresInSeconds = -60)
        fails<MelrilorError.JWTDecodeFailed> { tokens.decodeJWT("garbage") }
        // assertSame: both decoders report expiry with the single JWTExpired object rather than a
        // new error instance.
        assertSame(MelrilorError.JWTExpired, fails<MelrilorError> { tokens.decodeJWT(expired) })
        assertEquals("Invalid JWT format", fails<MelrilorError.JWTDecodeFailed> { tokens.decodeJWTManually("a.b") }.message)
        assertSame(MelrilorError.JWTExpired, fails<MelrilorError> { tokens.decodeJWTManually(expired) })
        assertTrue(tokens.isTokenExpired(expired))
        // A token that cannot be decoded counts as expired and has no time remaining.
        assertTrue(tokens.isTokenExpired("garbage"))
        assertNull(tokens.getTimeUntilExpiration("garbage"))

        // The snake_case claim names are accepted too; a missing claim is named.
        val snake = """"work_flow_id":"wf","client_id":"c","organisation_id":7,"api_url":"http://x","refreshToken":"r""""
        val decoded = runBlocking { tokens.decodeJWT(unsignedJwt("{$snake}")) }
        assertEquals(listOf("wf", "c", 7, "http://x", "r"),
            listOf(decoded.workflowId, decoded.clientId, decoded.organisationId, decoded.apiUrl, decoded.refreshToken))
        assertEquals("Missing organisationId", fails<MelrilorError.InvalidJWT> {
            // The error names the missing claim by its camelCase name, even though the token used
            // snake_case.
            tokens.decodeJWT(unsignedJwt("{${snake.replace("\"organisation_id\":7,", "")}}"))
        }.message)
    }

    @Test fun storedExpiryFormatsAndBuffer() {
        val tokens = Session(backend.mintToken("wf-kyc-demo")).tokens
        val now = nowSeconds()
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Each helper stores a token with the given expiresAt of any type, then reads back only
        // the expiry flag.
        fun accessExpired(expiresAt: Any?) = tokens.saveAccessToken("a", expiresAt).let { tokens.isAccessTokenExpired() }
        fun refreshExpired(expiresAt: Any?) = tokens.saveRefreshToken("r", expiresAt).let { tokens.isRefreshTokenExpired() }

        assertFalse(accessExpired(now + 3600))                         // Long epoch seconds
        // 30 seconds ahead is still expired, because the access check keeps a one-minute buffer:
        // 30 < 60.
        assertTrue(accessExpired((now + 30).toInt()))                  // Int, inside the one-minute buffer
        assertFalse(accessExpired(now + 3600.5))                       // Double
        assertTrue(accessExpired(now - 3600.5))
        assertFalse(accessExpired(iso.format(Date((now + 3600) * 1000)))) // ISO string
        // An expiry string that cannot be parsed counts as expired.
        assertTrue(accessExpired("tomorrow"))
        assertFalse(refreshExpired(now + 30))                          // no buffer for the refresh token
        assertTrue(refreshExpired(now - 1))

        // After clearing, both tokens are null, and a missing token counts as expired.
        tokens.clearAllTokens()
        assertNull(tokens.getAccessToken())
        assertNull(tokens.getRefreshToken())
        assertTrue(tokens.isAccessTokenExpired())
        assertTrue(tokens.isRefreshTokenExpired())
    }

    @Test fun refreshFromStorageOnlyWhenNeededAndFailingRefresh() = runBlocking {
        val session = Session(backend.mintToken("wf-kyc-demo"))
        val tokens = session.tokens
        val (org, client, used) = Triple(session.decoded.organisationId, session.decoded.clientId, session.decoded.refreshToken)

        // A valid stored access token is handed back without asking the backend.
        assertEquals(session.token, tokens.checkAndRefreshTokenIfNeeded("rt_unknown", org, client))

        // Backdating the stored access token by 10 seconds forces the refresh path, which consumes
        // the refresh token `used`.
        tokens.saveAccessToken(session.token, nowSeconds() - 10)
        val fresh = tokens.checkAndRefreshTokenIfNeeded(used, org, client)
        assertNotEquals(session.token, fresh)
        // This refresh uses the rotated refresh token stored by the call above, so it yields yet
        // another access token.
        assertNotEquals(fresh, tokens.refreshAccessTokenFromStorage(org, client))

        // The backend rotates refresh tokens: one already used is refused.
        assertTrue(fails<MelrilorError.TokenRefreshFailed> { tokens.refreshAccessToken(used, org, client) }.message.contains("already used"))
        // With storage cleared, the refresh fails before any request is made, with its own
        // message.
        tokens.clearAllTokens()
        assertEquals("No refresh token available in storage",
            fails<MelrilorError.TokenRefreshFailed> { tokens.refreshAccessTokenFromStorage(org, client) }.message)
    }
}
