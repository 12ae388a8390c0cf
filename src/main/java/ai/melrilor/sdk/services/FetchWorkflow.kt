package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.GetWorkflowRequest
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.RawAPIResponse
import ai.melrilor.sdk.models.Workflow

import android.util.Base64
import android.util.Log

import java.lang.reflect.Type

import kotlinx.coroutines.CancellationException

import kotlin.text.Charsets

private const val TAG = "MelrilorSDK:WorkflowService"

/**
 * Fetches workflow definition from MELRILOR workflow API.
 *
 * @param workflowId Workflow ID
 * @param clientId Client ID
 * @param accessToken Access token sent as Bearer authorization
 * @param responseType Type token for Gson deserialization of API response
 * @return Workflow definition
 */
internal suspend fun WorkflowService.fetchWorkflow(
    workflowId: String,
    clientId: String,
    accessToken: String?,
    responseType: Type
): Workflow {
    try {
        Log.d(TAG, "Fetching workflow: $workflowId for client: $clientId")

        val request = GetWorkflowRequest(
            workflowId = workflowId,
            clientId = clientId
        )
        Log.d(TAG, "Request: menu=${request.menu}, method=${request.method}, workflowId=${request.workflowId}, clientId=${request.clientId}")

        // Build headers with Bearer authentication (when there is a token) and the API key
        val headers = listOfNotNull(
            accessToken?.let { "Authorization" to "Bearer $it" },
            "x-api-key" to API_KEY
        ).toMap()

        val jsonBody = gson.toJson(request)
        val apiResponse: RawAPIResponse = apiService.postWithHeaders(
            endpoint = "/postdata",
            jsonBody = jsonBody,
            headers = headers,
            responseType = responseType
        )

        // Log the raw response for debugging
        Log.d(TAG, "Raw response: result=${apiResponse.result?.take(100)}..., error=${apiResponse.error}")

        // Check for direct API errors first
        apiResponse.error?.let { errorMsg ->
            Log.e(TAG, "API returned error: $errorMsg")
            throw MelrilorError.WorkflowNotFound(errorMsg)
        }

        val resultJwt = apiResponse.result
            ?: throw MelrilorError.WorkflowNotFound("No result in response")

        // Decode JWT result and extract workflow data
        val workflow = try {
            // Decode JWT payload (base64)
            val jwtParts = resultJwt.split(".")
            if (jwtParts.size == 3) {
                // URL-safe base64 decoding
                val base64Url = jwtParts[1]
                val decoded = Base64.decode(base64Url, Base64.URL_SAFE or Base64.NO_WRAP)
                val payloadJson = String(decoded, Charsets.UTF_8)
                Log.d(TAG, "Decoded JWT payload: ${payloadJson.take(500)}...")

                // Parse the payload
                val payloadMap = gson.fromJson(payloadJson, Map::class.java) as Map<String, Any?>

                // Check if payload contains an error
                val payloadError = payloadMap["error"] as? String
                if (!payloadError.isNullOrEmpty()) {
                    Log.e(TAG, "JWT payload contains error: $payloadError")
                    throw MelrilorError.WorkflowNotFound(payloadError)
                }

                // Extract the workflow data from payload's 'data' entry
                val dataJson = if (payloadMap.containsKey("data")) {
                    gson.toJson(payloadMap["data"])
                } else {
                    payloadJson // Fallback to full payload if no 'data' key
                }

                // Parse workflow from the data object
                gson.fromJson(dataJson, Workflow::class.java)
            } else {
                throw MelrilorError.NetworkError("Invalid JWT result format")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode JWT result: ${e.message}", e)
            throw if (e is MelrilorError) e else MelrilorError.NetworkError("Failed to decode result: ${e.message}")
        }

        Log.d(TAG, "Workflow fetched: ${workflow.name}, steps: ${workflow.steps.size}")

        // Log all steps for debugging
        if (workflow.steps.isEmpty()) {
            Log.d(TAG, "  - No steps in workflow (selfie will default to required)")
        } else {
            workflow.steps.forEach { step ->
                Log.d(TAG, "  - Step: '${step.stepName}', order: ${step.stepOrder}, required: ${step.required}")
            }
        }

        // Log selfie detection result
        Log.d(TAG, "  - requiresSelfie(): ${workflow.requiresSelfie()}")

        // Log colors - nested colors object if present, then effective colors
        val effectiveConfig = workflow.getEffectiveSdkConfig()
        if (effectiveConfig?.colors != null) {
            Log.d(TAG, "  - Colors (nested): primary=${effectiveConfig.colors.primary}, secondary=${effectiveConfig.colors.secondary}")
        }
        Log.d(TAG, "  - Effective colors: primary=${effectiveConfig?.primaryColor}, secondary=${effectiveConfig?.secondaryColor}")

        // Log SDK config if available
        effectiveConfig?.let { config ->
            Log.d(TAG, "SDK Config found:")
            Log.d(TAG, "  - logo: ${config.logo}")
            Log.d(TAG, "  - heroImage: ${config.heroImage}")
            Log.d(TAG, "  - title: ${config.title}")
            Log.d(TAG, "  - tagline: ${config.tagline}")
            Log.d(TAG, "  - primaryColor: ${config.primaryColor}")
            Log.d(TAG, "  - secondaryColor: ${config.secondaryColor}")
        } ?: Log.d(TAG, "No SDK config found in workflow (web_sdk_configs, android_sdk_configs are null)")

        return workflow
    } catch (e: Exception) {
        Log.e(TAG, "Workflow fetch error: ${e.message}", e)
        throw if (e is MelrilorError || e is CancellationException) e else MelrilorError.NetworkError(e.message ?: "Failed to fetch workflow")
    }
}
