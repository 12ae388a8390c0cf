package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.APIResponse
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.Workflow
import ai.melrilor.sdk.models.WorkflowStep

import android.util.Base64
import android.util.Log

import com.google.gson.Gson

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * File-private logging tag and request-ID helper, and the API key that the workflow and submit
 * requests send.
 */
private const val TAG = "MelrilorSDK:WorkflowService"

internal const val API_KEY = "YOUR_API_KEY"
/**
 * Every call returns a new random UUID string.
 */
private fun newRequestId() = UUID.randomUUID().toString()

/**
 * Service for managing KYC/KYB workflows
 *
 * Handles workflow retrieval, image processing, and verification submission
 */
class WorkflowService(
    internal val apiService: APIService,
    internal val tokenService: TokenService
) {
    internal val gson = Gson()

    /**
     * Get workflow configuration from Melrilor API
     *
     * @param workflowId Workflow identifier
     * @param clientId User's client ID
     * @param accessToken Client's access token
     * @return Workflow configuration object
     */
    suspend fun getWorkflow(
        workflowId: String,
        clientId: String,
        accessToken: String
    ): Workflow = fetchWorkflow(workflowId, clientId, accessToken, WorkflowResponseType().type)

    /**
     * Submit verification request with captured documents
     *
     * @param workflowId Workflow identifier
     * @param clientId User's client ID
     * @param config Workflow configuration string
     * @param idFrontImageUrl Base64 encoded front ID image
     * @param idBackImageUrl Base64 encoded back ID image
     * @param selfieImageUrl Base64 encoded selfie image (optional)
     * @param accessToken Client's access token
     * @param country User's country (default: "Kenyan")
     * @param refreshToken Client's refresh token (optional)
     * @param organisationId Organisation identifier
     * @param autoRefresh Whether the access token may be refreshed
     * @param retryCount Number of attempts made so far
     * @return Verification result
     */
    suspend fun submitVerification(
        workflowId: String,
        clientId: String,
        config: String,
        idFrontImageUrl: String,
        idBackImageUrl: String,
        selfieImageUrl: String?,
        accessToken: String,
        country: String = "Kenyan",
        refreshToken: String? = null,
        organisationId: Int = 0,
        autoRefresh: Boolean = true,
        retryCount: Int = 0
    ): VerificationResult = submitVerificationBody(
        accessToken, autoRefresh, retryCount, refreshToken, organisationId, clientId, workflowId, config,
        idFrontImageUrl, idBackImageUrl, selfieImageUrl, country, VerificationAPIResponseType().type
    )

    /**
     * Submit KYB verification request (JSON-based)
     */
    suspend fun submitKYBVerification(
        kybData: KYBData,
        workflowId: String,
        clientId: String,
        config: String,
        accessToken: String,
        refreshToken: String? = null,
        organisationId: Int = 0,
        autoRefresh: Boolean = true,
        retryCount: Int = 0
    ): VerificationResult = submitKYBVerificationBody(
        accessToken, autoRefresh, retryCount, refreshToken, organisationId, clientId, workflowId, config,
        kybData, VerificationAPIResponseType().type
    )

    /**
     * Get verification status
     */
    suspend fun getVerificationStatus(
        verificationId: String,
        accessToken: String
    ): VerificationResult = withContext(Dispatchers.IO) {
        try {
            val request = mapOf(
                "menu" to "verification",
                "method" to "getVerificationStatus",
                "verification_id" to verificationId,
                "rpc_queue" to "melrilor"
            )

            val response: APIResponse<VerificationResult> = apiService.post(
                "/postdata",
                request,
                accessToken
            )

            if (!response.success || response.data == null) {
                throw MelrilorError.VerificationFailed(
                    response.error ?: response.message ?: "Failed to get verification status"
                )
            }

            return@withContext response.data
        } catch (e: Exception) {
            if (e is MelrilorError || e is CancellationException) {
                throw e
            }

            throw MelrilorError.NetworkError(e.message ?: "Failed to fetch verification status")
        }
    }

    /**
     * Convert data URL (base64) to ByteArray
     *
     * @param dataUrl Base64 data URL (e.g., "data:image/jpeg;base64,...")
     * @return Byte array
     */
    private fun dataUrlToBytes(dataUrl: String): ByteArray {
        val base64Data = if (dataUrl.contains(",")) {
            dataUrl.substringAfter(",")
        } else {
            dataUrl
        }

        return Base64.decode(base64Data, Base64.DEFAULT)
    }

    /**
     * Decode JWT result payload
     *
     * @param jwt JWT token string
     * @return Decoded payload
     */
    private inline fun <reified T> decodeJwtResult(jwt: String): T {
        try {
            val parts = jwt.split(".")
            if (parts.size != 3) {
                throw MelrilorError.NetworkError("Invalid JWT result format")
            }

            val payload = parts[1]
            val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            val resultJson = String(decoded)

            Log.d(TAG, "Decoded JWT payload length: ${resultJson.length}")

            // The payload may wrap the actual data under a "data" field,
            // so worker errors are checked BEFORE extracting data.

            @Suppress("UNCHECKED_CAST")
            val fullPayload = gson.fromJson(resultJson, Map::class.java)!! as Map<String, Any?>

            // Check for worker errors in the payload first
            val error = fullPayload["error"] as? String
            if (!error.isNullOrEmpty()) {
                Log.e(TAG, "JWT payload contains error: $error")
                throw MelrilorError.WorkflowNotFound(error)
            }

            // Extract the actual data payload
            val dataJson = if (fullPayload.containsKey("data")) {
                gson.toJson(fullPayload["data"])
            } else {
                resultJson
            }

            return gson.fromJson(dataJson, T::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode JWT result: ${e.message}", e)

            // If it's already a MelrilorError, rethrow it
            if (e is MelrilorError) {
                throw e
            }

            throw MelrilorError.NetworkError("Failed to decode result: ${e.message}")
        }
    }

    /**
     * Validate workflow configuration
     *
     * @param workflow Workflow to validate
     * @return true if valid
     */
    fun validateWorkflow(workflow: Workflow): Boolean {
        return workflow.steps.isNotEmpty() && workflow.id.isNotEmpty()
    }

    /**
     * Get required steps for a workflow
     */
    fun getRequiredSteps(workflow: Workflow): List<WorkflowStep> {
        return workflow.steps.filter { it.required }.sortedBy { it.stepOrder }
    }

    /**
     * Get optional steps for a workflow
     */
    fun getOptionalSteps(workflow: Workflow): List<WorkflowStep> {
        return workflow.steps.filter { !it.required }.sortedBy { it.stepOrder }
    }
}
