/*
 * Submits a KYB request for a workflow and turns the server reply into a VerificationResult. On
 * the first attempt with autoRefresh on, it may refresh the access token before sending. It then
 * copies the business documents and linked individuals into payload objects, serialises them with
 * gson and posts them with bearer and api-key headers. A 401 on that first attempt triggers one
 * token refresh and a single resubmission. Otherwise, an error field, a missing result or a
 * non-success flag becomes MelrilorError.VerificationFailed, and any other exception but a
 * cancellation is wrapped the same way.
 */
package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.BusinessDocumentPayload
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.LinkedIndividualPayload
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.SubmitKYBVerificationRequest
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
internal suspend fun WorkflowService.submitKYBVerificationBody(
    accessToken: String,
    autoRefresh: Boolean,
    retryCount: Int,
    refreshToken: String?,
    organisationId: Int,
    clientId: String,
    workflowId: String,
    config: String,
    kybData: KYBData,
    responseType: Type
): VerificationResult {
    try {
        // Proactive token refresh: check before submission
        var currentToken = accessToken
        // Either check being true is enough, so a refresh also runs when only the refresh token is
        // reported expired.
        if (autoRefresh && retryCount == 0) {
            val accessExpired = tokenService.isAccessTokenExpired()
            val refreshExpired = tokenService.isRefreshTokenExpired()

            if (accessExpired || refreshExpired) {
                Log.i(TAG, "Access token expired, refreshing before KYB verification...")
                // An explicitly passed refresh token wins over the stored one. If both are null,
                // no refresh is tried and the original access token is sent.
                val storedRefreshToken = refreshToken ?: tokenService.getRefreshToken()
                if (storedRefreshToken != null) {
                    try {
                        currentToken = tokenService.refreshAccessToken(
                            refreshToken = storedRefreshToken,
                            organisationId = organisationId,
                            clientId = clientId
                        )
                        Log.i(TAG, "Token refreshed successfully before KYB verification")
                    } catch (e: Exception) {
                        // The failure is logged and swallowed, so currentToken stays as
                        // accessToken and the 401 branch below gets the next chance.
                        Log.w(TAG, "Pre-submission token refresh failed: ${e.message}")
                        // Continue with existing token, let the 401 retry handle it if needed
                    }
                }
            }
        }

        Log.d(TAG, "Submitting KYB verification for workflow: $workflowId")
        Log.d(TAG, "  - clientId: $clientId")
        Log.d(TAG, "  - config: $config")
        Log.d(TAG, "  - business documents: ${kybData.businessDocuments.size}")
        Log.d(TAG, "  - linked individuals: ${kybData.linkedIndividuals.size}")

        // Build the request body
        val businessDocs = kybData.businessDocuments.map { doc ->
            BusinessDocumentPayload(
                documentType = doc.documentCode,
                documentImage = doc.imageData
            )
        }

        // Each list is copied field for field, so an empty input list becomes an empty payload
        // array in the JSON.
        val linkedIndividuals = kybData.linkedIndividuals.map { individual ->
            LinkedIndividualPayload(
                config = individual.documentType,
                idFrontImageUrl = individual.idFrontImage,
                idBackImageUrl = individual.idBackImage,
                selfieImageUrl = individual.selfieImage
            )
        }

        val requestBody = SubmitKYBVerificationRequest(
            workflowId = workflowId,
            clientId = clientId,
            config = config,
            businessDocuments = businessDocs,
            linkedIndividuals = linkedIndividuals
        )

        // Use postWithHeaders with API key for KYB verification
        val headers = mapOf(
            "Authorization" to "Bearer $currentToken",
            "x-api-key" to API_KEY
        )

        // The body goes out as a pre-serialised JSON string, and the caller's responseType is
        // handed on with it for reading the reply.
        val jsonBody = gson.toJson(requestBody)
        val response: VerificationAPIResponse = apiService.postWithHeaders(
            endpoint = "/postdata",
            jsonBody = jsonBody,
            headers = headers,
            responseType = responseType
        )

        Log.d(TAG, "KYB verification response received")
        Log.d(TAG, "  - result status: ${response.result?.status}")
        Log.d(TAG, "  - result message: ${response.result?.message}")
        Log.d(TAG, "  - httpStatusCode: ${response.httpStatusCode}")

        // Handle 401 - retry with fresh token
        if (response.httpStatusCode == 401 && autoRefresh && retryCount == 0) {
            Log.d(TAG, "Received 401, refreshing token and retrying KYB submission...")
            val currentRefreshToken = refreshToken ?: tokenService.getRefreshToken()
            // With no refresh token available, a 401 reply falls through to the error checks below
            // instead of retrying.
            if (currentRefreshToken != null) {
                val newToken = try {
                    tokenService.refreshAccessToken(
                        refreshToken = currentRefreshToken,
                        organisationId = organisationId,
                        clientId = clientId
                    )
                } catch (e: Exception) {
                    // This is thrown inside the outer try, but the final catch passes MelrilorError
                    // through unchanged, so callers see TokenRefreshFailed.
                    throw if (e is CancellationException) e else MelrilorError.TokenRefreshFailed("Token refresh failed: ${e.message}")
                }
                // The retry gets retryCount + 1 and the refresh token just used. If it reaches
                // this body again, neither refresh path runs, which caps the chain at one
                // resubmission; its own failure reaches the caller as it is.
                return submitKYBVerification(
                    kybData = kybData,
                    workflowId = workflowId,
                    clientId = clientId,
                    config = config,
                    accessToken = newToken,
                    refreshToken = currentRefreshToken,
                    organisationId = organisationId,
                    autoRefresh = autoRefresh,
                    retryCount = retryCount + 1
                )
            }
        }

        // Check for error response
        if (response.error != null) {
            Log.e(TAG, "KYB verification returned error: ${response.error}")
            // A non-null error field fails the call even when a result is also present.
            throw MelrilorError.VerificationFailed(response.error)
        }

        // Parse result
        val resultWrapper = response.result
            ?: throw MelrilorError.VerificationFailed("No result in KYB verification response")

        if (!resultWrapper.isApiSuccess()) {
            // The message is chosen in order: result error, then result message, then a fixed
            // fallback. For example, error null and message "Invalid document" gives "Invalid
            // document".
            val errorMsg = resultWrapper.error ?: resultWrapper.message ?: "KYB API call failed"
            Log.e(TAG, "KYB API call failed: $errorMsg")
            throw MelrilorError.VerificationFailed(errorMsg)
        }

        // This is reached only after the reply has passed the error, presence and isApiSuccess
        // checks.
        val result = resultWrapper.toVerificationResult()
        Log.d(TAG, "KYB verification completed!")
        Log.d(TAG, "  - verificationId: ${result.verificationId}")
        Log.d(TAG, "  - status: ${result.status}")
        return result

    } catch (e: Exception) {
        Log.e(TAG, "Submit KYB verification error: ${e.message}", e)
        // Any MelrilorError keeps its type and message, and a cancellation goes on to the caller.
        // Every other exception becomes VerificationFailed with its own message, or a fixed text
        // when that message is null.
        throw if (e is MelrilorError || e is CancellationException) e else MelrilorError.VerificationFailed(e.message ?: "Failed to submit KYB verification")
    }
}
