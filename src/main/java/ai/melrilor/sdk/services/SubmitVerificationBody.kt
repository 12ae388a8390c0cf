/*
 * Submits a KYC request for a workflow and turns the server reply into a VerificationResult, by the
 * same rules as the KYB body. On the first attempt with autoRefresh on, it may refresh the access
 * token before sending. It then posts a SubmitVerificationRequest holding the ID images (and the
 * selfie, when there is one) as data URIs, with bearer and api-key headers. A 401 on that first
 * attempt triggers one token refresh and a single resubmission. Otherwise, an error field, a missing
 * result or a non-success flag becomes MelrilorError.VerificationFailed, and any other exception but
 * a cancellation is wrapped the same way.
 */
package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.SubmitVerificationRequest
import ai.melrilor.sdk.models.VerificationAPIResponse
import ai.melrilor.sdk.models.VerificationResult

import android.util.Log

import java.lang.reflect.Type

import kotlinx.coroutines.CancellationException

private const val TAG = "MelrilorSDK:WorkflowService"

/**
 * As an extension on WorkflowService, it takes tokenService, apiService and gson from that
 * instance. A retryCount of 0 marks the first attempt, and it is the only value at which either
 * refresh path runs.
 */
internal suspend fun WorkflowService.submitVerificationBody(
    accessToken: String,
    autoRefresh: Boolean,
    retryCount: Int,
    refreshToken: String?,
    organisationId: Int,
    clientId: String,
    workflowId: String,
    config: String,
    idFrontImageUrl: String,
    idBackImageUrl: String,
    selfieImageUrl: String?,
    country: String,
    responseType: Type
): VerificationResult {
    try {
        // Proactive token refresh: check before submission
        var currentToken = accessToken
        if (autoRefresh && retryCount == 0) {
            val accessExpired = tokenService.isAccessTokenExpired()
            val refreshExpired = tokenService.isRefreshTokenExpired()

            if (accessExpired || refreshExpired) {
                Log.i(TAG, "Access token expired, refreshing before verification...")
                val storedRefreshToken = refreshToken ?: tokenService.getRefreshToken()
                if (storedRefreshToken != null) {
                    try {
                        currentToken = tokenService.refreshAccessToken(
                            refreshToken = storedRefreshToken,
                            organisationId = organisationId,
                            clientId = clientId
                        )
                        Log.i(TAG, "Token refreshed successfully before verification")
                    } catch (e: Exception) {
                        Log.w(TAG, "Pre-submission token refresh failed: ${e.message}")
                        // Continue with existing token, let the 401 retry handle it if needed
                    }
                }
            }
        }

        Log.d(TAG, "Submitting verification for workflow: $workflowId")
        Log.d(TAG, "  - clientId: $clientId")
        Log.d(TAG, "  - config: $config")
        Log.d(TAG, "  - selfie: ${if (selfieImageUrl != null) "present" else "none"}")

        // Build the request body
        val requestBody = SubmitVerificationRequest(
            workflowId = workflowId,
            clientId = clientId,
            config = config,
            country = country,
            idFrontImageUrl = idFrontImageUrl,
            idBackImageUrl = idBackImageUrl,
            selfieImageUrl = selfieImageUrl
        )

        val headers = mapOf(
            "Authorization" to "Bearer $currentToken",
            "x-api-key" to API_KEY
        )

        val jsonBody = gson.toJson(requestBody)
        val response: VerificationAPIResponse = apiService.postWithHeaders(
            endpoint = "/postdata",
            jsonBody = jsonBody,
            headers = headers,
            responseType = responseType
        )

        Log.d(TAG, "Verification response received")
        Log.d(TAG, "  - result status: ${response.result?.status}")
        Log.d(TAG, "  - result message: ${response.result?.message}")
        Log.d(TAG, "  - httpStatusCode: ${response.httpStatusCode}")

        // Handle 401 - retry with fresh token
        if (response.httpStatusCode == 401 && autoRefresh && retryCount == 0) {
            Log.d(TAG, "Received 401, refreshing token and retrying submission...")
            val currentRefreshToken = refreshToken ?: tokenService.getRefreshToken()
            if (currentRefreshToken != null) {
                val newToken = try {
                    tokenService.refreshAccessToken(
                        refreshToken = currentRefreshToken,
                        organisationId = organisationId,
                        clientId = clientId
                    )
                } catch (e: Exception) {
                    throw if (e is CancellationException) e else MelrilorError.TokenRefreshFailed("Token refresh failed: ${e.message}")
                }
                return submitVerification(
                    workflowId = workflowId,
                    clientId = clientId,
                    config = config,
                    idFrontImageUrl = idFrontImageUrl,
                    idBackImageUrl = idBackImageUrl,
                    selfieImageUrl = selfieImageUrl,
                    accessToken = newToken,
                    country = country,
                    refreshToken = currentRefreshToken,
                    organisationId = organisationId,
                    autoRefresh = autoRefresh,
                    retryCount = retryCount + 1
                )
            }
        }

        // Check for error response
        if (response.error != null) {
            Log.e(TAG, "Verification returned error: ${response.error}")
            throw MelrilorError.VerificationFailed(response.error)
        }

        // Parse result
        val resultWrapper = response.result
            ?: throw MelrilorError.VerificationFailed("No result in verification response")

        if (!resultWrapper.isApiSuccess()) {
            val errorMsg = resultWrapper.error ?: resultWrapper.message ?: "Verification API call failed"
            Log.e(TAG, "Verification API call failed: $errorMsg")
            throw MelrilorError.VerificationFailed(errorMsg)
        }

        val result = resultWrapper.toVerificationResult()
        Log.d(TAG, "Verification completed!")
        Log.d(TAG, "  - verificationId: ${result.verificationId}")
        Log.d(TAG, "  - status: ${result.status}")
        return result

    } catch (e: Exception) {
        Log.e(TAG, "Submit verification error: ${e.message}", e)
        throw if (e is MelrilorError || e is CancellationException) e else MelrilorError.VerificationFailed(e.message ?: "Failed to submit verification")
    }
}
