/*
 * Stores and reads access and refresh tokens through an optional TokenStorage, turns JWT strings
 * into DecodedJWT values, and swaps a refresh token for a new access token over HTTP. When no
 * storage is supplied, getters return null, saves return false and both expiry checks report
 * expired. A refresh goes refreshAccessToken → POST to apiService.baseURL + "/postdata" →
 * decodeRefreshTokenJWT on the response's result → saveAccessToken and, when the response has one,
 * saveRefreshToken. refreshAccessTokenFromStorage and checkAndRefreshTokenIfNeeded are the entry
 * points that decide whether a refresh is needed. Every failure along the refresh and decode paths
 * is rethrown as a MelrilorError subtype, and coroutine cancellation passes through unchanged.
 */
package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.RawRefreshTokenResponse
import ai.melrilor.sdk.models.RefreshTokenJWTPayload
import ai.melrilor.sdk.models.RefreshTokenRequest
import android.util.Base64
import android.util.Log
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service for JWT token management and refresh
 */
class TokenService internal constructor(
    private val apiService: APIService,
    private val tokenStorage: TokenStorage? = null
) {
    /**
     * Local Gson used only to parse the base64-decoded JWT payloads in decodeJWTManually and
     * decodeRefreshTokenJWT; the refresh request and response go through apiService.gson instead.
     */
    private val gson = Gson()

    companion object {
        private const val TAG = "MelrilorSDK:TokenService"
        // HTTP-level lines inside refreshAccessToken are logged under this tag, while
        // service-level lines use TAG.
        private const val API_TAG = "MelrilorSDK:APIService"
    }

    // MARK: - Token Storage Methods

    /**
     * Get access token from storage
     */
    fun getAccessToken(): String? {
        val token = tokenStorage?.getAccessToken()
        if (token != null) {
            // Only the first 50 characters of the token are logged.
            Log.d(TAG, "getAccessToken(): Retrieved token: ${token.take(50)}...")
        } else {
            Log.d(TAG, "getAccessToken(): No token found in storage")
        }
        return token
    }

    /**
     * Save access token to storage
     */
    fun saveAccessToken(token: String, expiresAt: Any? = null): Boolean {
        Log.i(TAG, "saveAccessToken(): Saving token: ${token.take(50)}...")
        Log.d(TAG, "saveAccessToken(): Token length: ${token.length}, expiresAt: $expiresAt")
        // Returns false when no storage is configured; otherwise returns whatever the storage
        // reports, and expiresAt is passed through untyped.
        return tokenStorage?.saveAccessToken(token, expiresAt) ?: false
    }

    /**
     * Check if access token is expired (from storage)
     */
    fun isAccessTokenExpired(): Boolean {
        // With no storage this counts as expired, so checkAndRefreshTokenIfNeeded always goes on
        // to a refresh.
        return tokenStorage?.isAccessTokenExpired() ?: true
    }

    /**
     * Get refresh token from storage
     */
    fun getRefreshToken(): String? {
        return tokenStorage?.getRefreshToken()
    }

    /**
     * Save refresh token to storage
     */
    fun saveRefreshToken(token: String, expiresAt: Any? = null): Boolean {
        return tokenStorage?.saveRefreshToken(token, expiresAt) ?: false
    }

    /**
     * Check if refresh token is expired (from storage)
     */
    fun isRefreshTokenExpired(): Boolean {
        // Missing storage again reads as expired.
        return tokenStorage?.isRefreshTokenExpired() ?: true
    }

    /**
     * Clear all tokens from storage
     */
    fun clearAllTokens() {
        // Does nothing when no storage was supplied.
        tokenStorage?.clearAllTokens()
    }

    // Auth0 JWT decoding (as primary method)
    suspend fun decodeJWT(token: String): DecodedJWT = withContext(Dispatchers.IO) {
        // Any MelrilorError thrown inside the block reaches the caller unchanged; every other
        // exception, such as a parse failure in JWT(token), becomes JWTDecodeFailed.
        try {
            Log.d(TAG, "Decoding JWT token...")
            // Parses the header and payload segments; malformed input throws here and ends up as
            // JWTDecodeFailed.
            val jwt = JWT(token)
            
            // Log all available claims for debugging
            Log.d(TAG, "JWT Claims: ${jwt.getClaims().keys}")
            
            // Validate expiration
            jwt.expiresAt?.let { expiresAt ->
                Log.d(TAG, "Token expires at: $expiresAt")
                // expiresAt is in milliseconds and is compared with the current time with no
                // leeway; a token with no exp claim skips this check entirely.
                if (expiresAt.time < System.currentTimeMillis()) {
                    Log.e(TAG, "Token is expired!")
                    throw MelrilorError.JWTExpired
                }
            }

            // Try workflowId first, then work_flow_id
            val workflowId = jwt.getClaim("workflowId").asString() 
                ?: jwt.getClaim("work_flow_id").asString()
                ?: run {
                    // Reached only when neither the camelCase nor the snake_case claim gives a
                    // string; each of the required claims below follows the same two-name lookup
                    // and throws InvalidJWT when both are absent.
                    Log.e(TAG, "Missing workflowId/work_flow_id in JWT")
                    throw MelrilorError.InvalidJWT("Missing workflowId")
                }
            Log.d(TAG, "workflowId: $workflowId")
            
            // Try clientId first, then client_id
            val clientId = jwt.getClaim("clientId").asString()
                ?: jwt.getClaim("client_id").asString()
                ?: run {
                    Log.e(TAG, "Missing clientId/client_id in JWT")
                    throw MelrilorError.InvalidJWT("Missing clientId")
                }
            Log.d(TAG, "clientId: $clientId")
            
            // Try organisationId first, then organisation_id
            val organisationId = jwt.getClaim("organisationId").asInt()
                ?: jwt.getClaim("organisation_id").asInt()
                ?: run {
                    // organisationId is read with asInt under both names, so it must decode as an
                    // integer claim to pass.
                    Log.e(TAG, "Missing organisationId/organisation_id in JWT")
                    throw MelrilorError.InvalidJWT("Missing organisationId")
                }
            Log.d(TAG, "organisationId: $organisationId")
            
            // Try apiUrl first, then api_url
            val apiUrl = jwt.getClaim("apiUrl").asString()
                ?: jwt.getClaim("api_url").asString()
                ?: run {
                    Log.e(TAG, "Missing apiUrl/api_url in JWT")
                    throw MelrilorError.InvalidJWT("Missing apiUrl")
                }
            Log.d(TAG, "apiUrl: $apiUrl")
            
            // Try refresh_token first, then refreshToken
            val refreshToken = jwt.getClaim("refresh_token").asString()
                ?: jwt.getClaim("refreshToken").asString()
                ?: run {
                    // Unlike the other required claims, the snake_case name refresh_token is tried
                    // before refreshToken.
                    Log.e(TAG, "Missing refresh_token in JWT")
                    throw MelrilorError.InvalidJWT("Missing refresh_token")
                }
            Log.d(TAG, "refreshToken: ${refreshToken.take(20)}...")
            
            // config is optional, has no alternate name and stays null when absent.
            val config = jwt.getClaim("config").asString()
            Log.d(TAG, "config: $config")

            // Extract theme fields (optional)
            val logo = jwt.getClaim("logo").asString()
            // Theme claims are optional, are looked up by camelCase name only and are null when
            // missing.
            val heroImage = jwt.getClaim("heroImage").asString()
            val backgroundImage = jwt.getClaim("backgroundImage").asString()
            val title = jwt.getClaim("title").asString()
            val tagline = jwt.getClaim("tagline").asString()
            val primaryColor = jwt.getClaim("primaryColor").asString()
            val secondaryColor = jwt.getClaim("secondaryColor").asString()

            // Convert Date to Long timestamps
            val exp = jwt.expiresAt?.let { it.time / 1000 } // Convert to Unix timestamp
            // Dates are turned into Unix seconds by integer division, so 12345678 ms becomes 12345
            // and the sub-second part is dropped.
            val iat = jwt.issuedAt?.let { it.time / 1000 }

            val decodedJWT = DecodedJWT(
                workflowId = workflowId,
                clientId = clientId,
                organisationId = organisationId,
                apiUrl = apiUrl,
                refreshToken = refreshToken,
                config = config,
                exp = exp,
                iat = iat,
                logo = logo,
                heroImage = heroImage,
                backgroundImage = backgroundImage,
                title = title,
                tagline = tagline,
                primaryColor = primaryColor,
                secondaryColor = secondaryColor
            )

            Log.d(TAG, "JWT decoded successfully!")
            decodedJWT
        } catch (e: Exception) {
            // The message is logged before the error is mapped, so rethrown MelrilorErrors are
            // logged here too.
            Log.e(TAG, "JWT decode error: ${e.message}", e)
            when (e) {
                is MelrilorError -> throw e
                else -> throw MelrilorError.JWTDecodeFailed(e.message ?: "Failed to decode JWT")
            }
        }
    }

    // Alternative: Manual JWT decoding (if Auth0 library fails)
    fun decodeJWTManually(token: String): DecodedJWT {
        try {
            Log.d(TAG, "Decoding JWT manually...")
            // Exactly three dot-separated segments are required, but only the payload segment is
            // used.
            val parts = token.split(".")
            if (parts.size != 3) {
                throw MelrilorError.JWTDecodeFailed("Invalid JWT format")
            }

            val payload = parts[1]
            // URL_SAFE decodes the '-' and '_' base64 alphabet that JWT segments use; NO_WRAP
            // expects no line breaks.
            val decodedBytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            val jsonPayload = String(decodedBytes, Charsets.UTF_8)
            
            Log.d(TAG, "JWT Payload length: ${jsonPayload.length}")
            
            // Unlike decodeJWT, payload keys map straight onto DecodedJWT's fields, with no
            // alternate-name lookup and no required-claim checks.
            val decodedJWT = gson.fromJson(jsonPayload, DecodedJWT::class.java)
            
            // Validate expiration
            decodedJWT.exp?.let { exp ->
                val expirationTime = exp * 1000
                // exp is in seconds, so it is scaled to milliseconds first; exp 12345 becomes
                // 12345000 ms before the comparison.
                if (expirationTime < System.currentTimeMillis()) {
                    throw MelrilorError.JWTExpired
                }
            }
            
            Log.d(TAG, "JWT decoded manually - workflowId: ${decodedJWT.workflowId}")
            return decodedJWT
        } catch (e: Exception) {
            Log.e(TAG, "Manual JWT decode error: ${e.message}", e)
            when (e) {
                is MelrilorError -> throw e
                else -> throw MelrilorError.JWTDecodeFailed(e.message ?: "Failed to decode JWT")
            }
        }
    }

    /**
     * Returns the new access token after saving it. A failure at any stage (HTTP, envelope error,
     * JWT payload error, missing data) surfaces as a MelrilorError, mostly TokenRefreshFailed or
     * NetworkError.
     */
    suspend fun refreshAccessToken(
        refreshToken: String,
        organisationId: Int,
        clientId: String?
    ): String = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Refreshing access token...")
            
            val refreshTokenRequest = RefreshTokenRequest(
                refreshToken = refreshToken,
                clientId = clientId
            )

            // POST the request to the /postdata endpoint and parse the raw response
            val endpoint = "/postdata"
            // The TypeToken captures RawRefreshTokenResponse as a reflective Type for Gson's
            // fromJson.
            val responseType = object : TypeToken<RawRefreshTokenResponse>() {}.type
            // Serialized with apiService.gson, so the JSON field names follow that instance's
            // configuration.
            val jsonBody = apiService.gson.toJson(refreshTokenRequest)

            val response: RawRefreshTokenResponse = withContext(Dispatchers.IO) {
                try {
                    // The URL is built by plain string concatenation of baseURL and "/postdata".
                    val fullUrl = apiService.baseURL + endpoint
                    Log.d(API_TAG, "POST $fullUrl")
                    Log.d(API_TAG, "Request body length: ${jsonBody.length}")

                    val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url(fullUrl)
                        .post(requestBody)
                        .addHeader("Content-Type", "application/json")
                        .build()

                    // execute() blocks the thread until the response arrives, which is why this
                    // runs on Dispatchers.IO.
                    val httpResponse = apiService.client.newCall(request).execute()
                    Log.d(API_TAG, "Response code: ${httpResponse.code}")

                    if (!httpResponse.isSuccessful) {
                        // The error body is read only so it can be logged; the thrown error
                        // carries just the status code and message.
                        val errorBody = httpResponse.body?.string() ?: ""
                        Log.e(API_TAG, "HTTP error: ${httpResponse.code} - ${httpResponse.message}")
                        Log.e(API_TAG, "Error body: $errorBody")
                        throw MelrilorError.NetworkError("HTTP ${httpResponse.code}: ${httpResponse.message}")
                    }

                    // A null body is treated as a network failure.
                    val responseBody = httpResponse.body?.string()
                        ?: throw MelrilorError.NetworkError("Empty response body")
                    Log.d(API_TAG, "Response body length: ${responseBody.length}")
                    Log.d(API_TAG, "Parsing response to type: $responseType")
                    val result: RawRefreshTokenResponse = apiService.gson.fromJson(responseBody, responseType)
                    Log.d(API_TAG, "Parsed result: $result")
                    result
                } catch (e: Exception) {
                    Log.e(API_TAG, "Request error: ${e.message}", e)
                    // Non-MelrilorError failures here, such as IO or JSON errors, become
                    // NetworkError; the outer catch then rethrows that unchanged because it is a
                    // MelrilorError.
                    when (e) {
                        is MelrilorError -> throw e
                        else -> throw MelrilorError.NetworkError(e.message ?: "Network request failed")
                    }
                }
            }

            Log.d(TAG, "Refresh token response received")
            Log.d(TAG, "  - result: ${response.result?.take(50)}...")
            Log.d(TAG, "  - error: ${response.error}")

            // Check for API error
            if (response.error != null) {
                // An error in the outer envelope wins before the result JWT is even looked at.
                Log.e(TAG, "Token refresh API error: ${response.error}")
                throw MelrilorError.TokenRefreshFailed(response.error)
            }

            // Get JWT from result field
            val resultJwt = response.result
                ?: throw MelrilorError.TokenRefreshFailed("No result in refresh token response")

            // Decode JWT payload
            val jwtPayload = decodeRefreshTokenJWT(resultJwt)

            // Check for error in JWT payload
            if (jwtPayload.error != null || jwtPayload.errorCode != null) {
                // errorCode alone is enough to fail. The message falls back from error to
                // errorMessage to a fixed text, so with error null and errorMessage "x" the thrown
                // message is "x".
                val errorMessage = jwtPayload.error ?: jwtPayload.errorMessage ?: "Token refresh failed"
                Log.e(TAG, "JWT payload contains error: $errorMessage")
                throw MelrilorError.TokenRefreshFailed(errorMessage)
            }

            // Get access token from JWT data
            val tokenData = jwtPayload.data
                ?: throw MelrilorError.TokenRefreshFailed("No data in JWT payload")

            // A payload whose data lacks an access token fails here, before anything is saved.
            val accessToken = tokenData.accessToken
                ?: throw MelrilorError.TokenRefreshFailed("No access_token in response")

            // Save access token to storage
            Log.i(TAG, "saveAccessToken(): Saving token: ${accessToken.take(50)}...")
            Log.d(TAG, "saveAccessToken(): Token length: ${accessToken.length}, expiresAt: ${tokenData.expiresAt}")
            // The Boolean result of saveAccessToken is not checked, so with no storage the new
            // token is still returned but never persisted.
            saveAccessToken(accessToken, tokenData.expiresAt)
            
            // Save new refresh token if provided
            tokenData.refreshToken?.let { newRefreshToken ->
                saveRefreshToken(newRefreshToken, tokenData.expiresAt)
                // The new refresh token above was saved with tokenData.expiresAt, the same expiry
                // as the access token. When the response has no refresh token, the stored one is
                // left as is.
                Log.d(TAG, "New refresh token saved: ${newRefreshToken.take(30)}...")
            }

            Log.d(TAG, "Token refresh successful and saved to storage")
            accessToken
        } catch (e: Exception) {
            Log.e(TAG, "Token refresh error: ${e.message}", e)
            // CancellationException is rethrown untouched so coroutine cancellation is not turned
            // into TokenRefreshFailed.
            when (e) {
                is MelrilorError, is CancellationException -> throw e
                else -> throw MelrilorError.TokenRefreshFailed(e.message ?: "Failed to refresh token")
            }
        }
    }

    // Decode JWT payload from refresh token response
    private fun decodeRefreshTokenJWT(jwt: String): RefreshTokenJWTPayload {
        try {
            // Same three-segment check as decodeJWTManually, but failures here become
            // TokenRefreshFailed rather than JWTDecodeFailed.
            val parts = jwt.split(".")
            if (parts.size != 3) {
                throw MelrilorError.TokenRefreshFailed("Invalid JWT format in refresh response")
            }

            val payload = parts[1]
            val decodedBytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            val jsonPayload = String(decodedBytes, Charsets.UTF_8)

            Log.d(TAG, "Decoded refresh token JWT payload length: ${jsonPayload.length}")

            // Only the middle payload segment is parsed; the header and signature segments are not
            // examined.
            return gson.fromJson(jsonPayload, RefreshTokenJWTPayload::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode refresh token JWT: ${e.message}", e)
            if (e is MelrilorError) throw e
            throw MelrilorError.TokenRefreshFailed("Failed to decode refresh token JWT: ${e.message}")
        }
    }

    // MARK: - Auto-Refresh Helper Methods

    /**
     * Refresh access token using stored refresh token
     * @param organisationId The organisation ID
     * @param clientId The client ID
     * @return The new access token
     */
    suspend fun refreshAccessTokenFromStorage(
        organisationId: Int,
        clientId: String?
    ): String {
        // A missing refresh token, including the case where no storage is configured, fails before
        // any network call.
        val refreshToken = getRefreshToken()
            ?: throw MelrilorError.TokenRefreshFailed("No refresh token available in storage")
        
        return refreshAccessToken(refreshToken, organisationId, clientId)
    }

    /**
     * Check if access token needs refresh and refresh if needed
     * Returns the valid access token (refreshed if necessary)
     * @param refreshToken The refresh token (used if refresh needed)
     * @param organisationId The organisation ID
     * @param clientId The client ID
     * @return Valid access token (from cache or refreshed)
     */
    suspend fun checkAndRefreshTokenIfNeeded(
        refreshToken: String,
        organisationId: Int,
        clientId: String?
    ): String {
        // Check if current access token is still valid
        val currentToken = getAccessToken()
        // Validity comes from the storage's own expiry record, not from the token's exp claim. The
        // refreshToken argument is used only when this check fails.
        if (currentToken != null && !isAccessTokenExpired()) {
            Log.d(TAG, "Access token is still valid, using cached token")
            return currentToken
        }

        // Token is expired or missing - refresh it
        Log.i(TAG, "Access token expired or missing, refreshing...")
        // refreshAccessToken also saves the new token, so the next call can take the cached path.
        return refreshAccessToken(refreshToken, organisationId, clientId)
    }

    /**
     * Validate if a JWT token is expired
     */
    fun isTokenExpired(token: String): Boolean {
        return try {
            val jwt = JWT(token)
            // Passing 0 means no leeway seconds are granted around the expiry time.
            val isExpired = jwt.isExpired(0)
            Log.d(TAG, "Token expired: $isExpired")
            isExpired
        } catch (e: Exception) {
            Log.e(TAG, "Error checking token expiration: ${e.message}")
            // A token that cannot be parsed is reported as expired.
            true
        }
    }

    /**
     * Get time until token expiration in milliseconds
     */
    fun getTimeUntilExpiration(token: String): Long? {
        return try {
            val jwt = JWT(token)
            // A missing exp claim and a parse failure both give null, so callers cannot tell the
            // two apart.
            val expirationTime = jwt.expiresAt?.time ?: return null
            // A negative result means the token has already expired; an expiry 1000 ms in the past
            // gives -1000.
            val timeLeft = expirationTime - System.currentTimeMillis()
            Log.d(TAG, "Time until expiration: ${timeLeft}ms")
            timeLeft
        } catch (e: Exception) {
            Log.e(TAG, "Error getting expiration time: ${e.message}")
            null
        }
    }
}
