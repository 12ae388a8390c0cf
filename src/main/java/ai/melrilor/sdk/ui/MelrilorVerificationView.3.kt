/*
 * Submits an identity verification from a coroutine. It requires both ID images, encodes them and
 * the optional selfie to base64, resolves the document config, workflow identifiers and tokens,
 * and calls the workflow service with isAsync set. Progress is reported only through the
 * MutableState holders passed in. The step moves to PROCESSING, then to SUCCESS with the result,
 * or to ERROR with a MelrilorError and its message. Every failure, including a missing image, is
 * handled by the single catch block.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.MelrilorSDK
import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Converts the captured images to base64 and submits them, updating the view state as it goes.
private fun submitVerification(
    scope: CoroutineScope,
    sdkInstance: MelrilorSDK.SDKInstance,
    isLoading: MutableState<Boolean>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>,
    idFrontImage: MutableState<Bitmap?>,
    idBackImage: MutableState<Bitmap?>,
    selfieImage: MutableState<Bitmap?>,
    selectedDocConfig: MutableState<String?>,
    decodedJWT: MutableState<DecodedJWT?>,
    accessToken: MutableState<String?>,
    verificationResult: MutableState<VerificationResult?>,
    currentError: MutableState<MelrilorError?>
) {
    // The work runs in the caller's scope, so this function returns at once, before any result
    // exists.
    scope.launch {
        try {
            isLoading.value = true
            currentStep.value = VerificationStep.PROCESSING
            // Clearing the message here means a retry after an ERROR does not keep showing the old
            // error while processing.
            errorMessage.value = null

            Log.d("MelrilorSDK:VerificationView", "Starting verification submission...")

            // Convert ID front and back images to base64
            val idFront = idFrontImage.value ?: throw MelrilorError.ImageProcessingError("ID front image missing")
            // Throwing a MelrilorError before any encoding lets the catch block keep it as it is
            // instead of wrapping it in VerificationFailed.
            val idBack = idBackImage.value ?: throw MelrilorError.ImageProcessingError("ID back image missing")

            Log.d("MelrilorSDK:VerificationView", "Converting images to base64 with optimized compression...")
            val idFrontBase64 = ImageProcessor.idCardToBase64(idFront)
            val idBackBase64 = ImageProcessor.idCardToBase64(idBack)

            Log.d("MelrilorSDK:VerificationView", "ID Front size: ~${ImageProcessor.getBase64SizeKB(idFrontBase64)}KB")
            Log.d("MelrilorSDK:VerificationView", "ID Back size: ~${ImageProcessor.getBase64SizeKB(idBackBase64)}KB")

            // Convert selfie image to base64 if available
            val selfieBase64 = selfieImage.value?.let { selfie ->
                ImageProcessor.selfieToBase64(selfie).also { base64 ->
                    Log.d("MelrilorSDK:VerificationView", "Selfie size: ~${ImageProcessor.getBase64SizeKB(base64)}KB")
                }
            }

            // Use the selected document config
            val configToUse = selectedDocConfig.value ?: "ke_national_id" // Fallback only if nothing was set

            Log.d("MelrilorSDK:VerificationView", "Submitting verification:")
            Log.d("MelrilorSDK:VerificationView", "  - selectedDocConfig: ${selectedDocConfig.value}")
            Log.d("MelrilorSDK:VerificationView", "  - configToUse: $configToUse")
            Log.d("MelrilorSDK:VerificationView", "  - workflowId: ${decodedJWT.value?.workflowId}")
            Log.d("MelrilorSDK:VerificationView", "  - clientId: ${decodedJWT.value?.clientId}")

            // Submit verification with base64 images
            val workflowService = sdkInstance.getWorkflowService()

            // Prefer the token held by TokenService over the one captured by the view
            val tokenService = sdkInstance.getTokenService()
            val storedToken = tokenService.getAccessToken()
            val tokenToUse = storedToken ?: accessToken.value ?: ""

            Log.d("MelrilorSDK:VerificationView", "========== ACCESS TOKEN FOR SUBMIT ==========")
            Log.d("MelrilorSDK:VerificationView", "Stored token from TokenService: ${if (storedToken != null) "present" else "null"}")
            Log.d("MelrilorSDK:VerificationView", "Fallback accessToken: ${if (accessToken.value != null) "present" else "null"}")
            // Only the token's presence and length are logged, never its contents.
            Log.d("MelrilorSDK:VerificationView", "Using token of length ${tokenToUse.length}")
            Log.d("MelrilorSDK:VerificationView", "==============================================")
            // Missing JWT fields become default values (an empty workflowId or clientId,
            // organisationId 0) rather than an error. The refresh token uses the same order as the
            // access token: TokenService first, then the decoded JWT.
            val result = workflowService.submitVerification(
                workflowId = decodedJWT.value?.workflowId ?: "",
                clientId = decodedJWT.value?.clientId ?: "",
                configId = configToUse,
                idFrontBase64 = idFrontBase64,
                idBackBase64 = idBackBase64,
                selfieBase64 = selfieBase64,
                accessToken = tokenToUse,
                refreshToken = tokenService.getRefreshToken() ?: decodedJWT.value?.refreshToken,
                organisationId = decodedJWT.value?.organisationId ?: 0,
                isAsync = true,
                retryCount = 0,
            )

            Log.d("MelrilorSDK:VerificationView", "Verification submitted successfully!")
            isLoading.value = false
            // The result is stored before the step becomes SUCCESS, so a screen that reacts to
            // SUCCESS can already read it.
            verificationResult.value = result
            currentStep.value = VerificationStep.SUCCESS

        } catch (e: Exception) {
            Log.e("MelrilorSDK:VerificationView", "Verification submission error: ${e.message}", e)
            isLoading.value = false
            // A MelrilorError passes through unchanged. Any other exception is wrapped: one with
            // message "timeout" becomes VerificationFailed("timeout"), and one with a null message
            // becomes VerificationFailed("Submission failed").
            val error = when (e) {
                is MelrilorError -> e
                else -> MelrilorError.VerificationFailed(e.message ?: "Submission failed")
            }
            // currentError keeps the typed error, while errorMessage carries its text for display.
            // The ERROR step is set last, after both are filled.
            currentError.value = error
            errorMessage.value = error.message
            currentStep.value = VerificationStep.ERROR
        }
    }
}
