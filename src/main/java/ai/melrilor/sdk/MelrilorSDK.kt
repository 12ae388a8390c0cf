/*
 * Turns a token-based config into a per-session instance that holds lazily built API, token and
 * workflow services along with decoded token state. The builder produces the config, and
 * initialize wraps it in an instance. startVerification then decodes the token and points the API
 * service at the URL the token carries. The service getters create and cache each service on first
 * use: the token service depends on the API service, and the workflow service depends on both.
 * clear drops every cached service and all token state, so the next getter call rebuilds them.
 */
package ai.melrilor.sdk

import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.MelrilorConfig
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.services.APIService
import ai.melrilor.sdk.services.TokenService
import ai.melrilor.sdk.services.TokenStorage
import ai.melrilor.sdk.services.WorkflowService
import android.content.Context
import android.util.Log

object MelrilorSDK {

    private const val VERSION = "1.0.12"

    fun getVersion(): String = VERSION

    /**
     * Each call returns a new instance, so no service or token state is shared between instances.
     */
    fun initialize(context: Context, config: MelrilorConfig): SDKInstance {
        return SDKInstance(context, config)
    }

    class SDKInstance(
        val context: Context,
        val config: MelrilorConfig
    ) {
        private var _apiService: APIService? = null
        private var _tokenService: TokenService? = null
        private var _workflowService: WorkflowService? = null

        private var decodedJWT: DecodedJWT? = null
        private var currentAccessToken: String? = null

        fun getDecodedJWT() = decodedJWT

        /**
         * Decodes config.token, keeps the raw token as the current access token, then replaces the
         * cached API service with one built from the token's API URL, and the token and workflow
         * services with ones the getters build on it. Any failure, including a
         * missing URL, goes to onError, and exceptions that are not MelrilorError are wrapped as
         * UnknownError with their message or "Initialization failed".
         */
        suspend fun startVerification(
            onSuccess: (VerificationResult) -> Unit,
            onError: (MelrilorError) -> Unit,
            onCancel: () -> Unit
        ) {
            try {
                // Decode JWT
                decodedJWT = getTokenService().decodeJWT(config.token)

                // Store access token
                currentAccessToken = config.token

                // Initialize API service after JWT decoding
                decodedJWT?.apiUrl?.let { apiUrl ->
                    _apiService = APIService(apiUrl)
                    // Dropped so the getters rebuild them on the new API service
                    _tokenService = null
                    _workflowService = null
                } ?: throw MelrilorError.InvalidJWT("Missing API URL in JWT")

            } catch (e: Exception) {
                val error = if (e is MelrilorError) e else MelrilorError.UnknownError(e.message ?: "Initialization failed")
                onError(error)
            }
        }

        fun getAPIService(): APIService {
            // Falls back to a fixed base URL when no service is set and caches it, so later calls
            // reuse the same instance.
            return _apiService ?: APIService("https://api.sdk-backend.example").also { _apiService = it }
        }

        /**
         * Rebuilds all three services together so the token and workflow services share the new
         * API service. For example, "host/v1/postdata" becomes "host/v1", and only one trailing
         * suffix is removed.
         */
        fun updateAPIServiceUrl(apiUrl: String) {
            // Strip /postdata suffix if present
            val baseUrl = if (apiUrl.endsWith("/postdata")) {
                apiUrl.removeSuffix("/postdata")
            } else {
                apiUrl
            }
            Log.d("MelrilorSDK", "Setting base URL to: $baseUrl (from: $apiUrl)")
            _apiService = APIService(baseUrl)
            _tokenService = TokenService(_apiService!!, TokenStorage(context))
            _workflowService = WorkflowService(_apiService!!, _tokenService!!)
        }

        fun getTokenService(): TokenService {
            // Goes through getAPIService, so calling this first also fixes the API service to the
            // fallback URL if none exists yet.
            return _tokenService ?: TokenService(getAPIService(), TokenStorage(context)).also { _tokenService = it }
        }

        fun getWorkflowService(): WorkflowService {
            return _workflowService ?: WorkflowService(getAPIService(), getTokenService()).also { _workflowService = it }
        }

        fun getAccessToken(): String? {
            return currentAccessToken
        }

        fun setAccessToken(token: String) {
            currentAccessToken = token
        }

        /**
         * Afterwards, the getters rebuild services from the fallback URL until startVerification
         * or updateAPIServiceUrl sets another one.
         */
        fun clear() {
            _apiService = null
            _tokenService = null
            _workflowService = null
            decodedJWT = null
            currentAccessToken = null
        }
    }

    class Builder {
        private var token: String? = null
        private var customization: MelrilorCustomization? = null

        fun setToken(token: String): Builder {
            this.token = token
            return this
        }

        fun setCustomization(customization: MelrilorCustomization): Builder {
            this.customization = customization
            return this
        }

        fun build(): MelrilorConfig {
            // Throws IllegalArgumentException when setToken was never called, while customization
            // may stay null.
            val finalToken = token ?: throw IllegalArgumentException("Token is required")
            return MelrilorConfig(
                token = finalToken,
                customization = customization
            )
        }
    }
}
