/*
 * Drives two stages of a verification screen by reading and writing Compose MutableState holders
 * that the caller owns, so composables observing them update as the flow moves.
 * submitKYBVerification launches a coroutine that sets the PROCESSING step, checks the collected
 * business data, sends it through the SDK instance's workflow service and ends on SUCCESS or
 * ERROR. getNextStepAfterLanding picks the first step from the loaded workflow and may store a
 * document selection as a side effect.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.MelrilorSDK
import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.models.Workflow
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thin accessors for the index of the individual being edited; null passes through unchanged.
 */
internal fun getEditingIndividualIndex(editingIndividualIndex: MutableState<Int?>): Int? =
    editingIndividualIndex.value

internal fun setEditingIndividualIndex(editingIndividualIndex: MutableState<Int?>, value: Int?) {
    editingIndividualIndex.value = value
}

/**
 * Submit KYB verification
 */
private fun submitKYBVerification(
    scope: CoroutineScope,
    sdkInstance: MelrilorSDK.SDKInstance,
    isLoading: MutableState<Boolean>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>,
    kybData: MutableState<KYBData>,
    accessToken: MutableState<String?>,
    decodedJWT: MutableState<DecodedJWT?>,
    verificationResult: MutableState<VerificationResult?>,
    currentError: MutableState<MelrilorError?>
) {
    // The work runs in the launched coroutine, so this function returns at once and the outcome is
    // visible only through the state holders.
    scope.launch {
        try {
            // These are set before validation, so even an immediate validation failure passes
            // through PROCESSING before reaching ERROR.
            setLoading(isLoading, true)
            setCurrentStep(currentStep, VerificationStep.PROCESSING)
            setErrorMessage(errorMessage, null)

            Log.d("MelrilorSDK:VerificationView", "Starting KYB verification submission...")
            Log.d("MelrilorSDK:VerificationView", "Business documents: ${getKybData(kybData).businessDocuments.size}")
            Log.d("MelrilorSDK:VerificationView", "Linked individuals: ${getKybData(kybData).linkedIndividuals.size}")

            // Both lists must be non-empty. Throwing here reuses the catch block, so an empty list
            // ends on the ERROR step with this message and never reaches the service.
            if (getKybData(kybData).businessDocuments.isEmpty()) {
                throw MelrilorError.VerificationFailed("No business documents uploaded")
            }
            if (getKybData(kybData).linkedIndividuals.isEmpty()) {
                throw MelrilorError.VerificationFailed("No linked individuals added")
            }

            val workflowService = sdkInstance.workflowService
            val tokenService = sdkInstance.tokenService
            // The token service's stored token comes first, then the screen's token state, then an
            // empty string. The refresh token below follows the same order, falling back to the
            // decoded JWT.
            val tokenToUse = tokenService.getAccessToken() ?: getAccessToken(accessToken) ?: ""

            Log.d("MelrilorSDK:VerificationView", "========== ACCESS TOKEN FOR KYB SUBMIT ==========")
            Log.d("MelrilorSDK:VerificationView", "Using token: <redacted, ${tokenToUse.length} chars>")
            Log.d("MelrilorSDK:VerificationView", "===============================================")

            // Only the first business document's code is sent. For example, codes "a" then "b"
            // send "a".
            val businessDocConfig = getKybData(kybData).businessDocuments.firstOrNull()?.documentCode ?: "business_registration"

            // Missing JWT fields become an empty string for the workflow and client ids, and 0 for
            // the organisation id.
            val result = workflowService.submitKYBVerification(
                getKybData(kybData),
                getDecodedJWT(decodedJWT)?.workflowId ?: "",
                getDecodedJWT(decodedJWT)?.clientId ?: "",
                businessDocConfig,
                tokenToUse,
                tokenService.getRefreshToken() ?: getDecodedJWT(decodedJWT)?.refreshToken,
                getDecodedJWT(decodedJWT)?.organisationId ?: 0,
                true,
                0
            )

            Log.d("MelrilorSDK:VerificationView", "KYB Verification submitted successfully!")
            setLoading(isLoading, false)
            // The result is stored before the step changes to SUCCESS, so the success screen finds
            // it already set.
            setVerificationResult(verificationResult, result)
            setCurrentStep(currentStep, VerificationStep.SUCCESS)
        } catch (e: Exception) {
            Log.e("MelrilorSDK:VerificationView", "KYB Verification submission error: ${e.message}", e)
            setLoading(isLoading, false)

            // A MelrilorError is kept as is. Any other exception is wrapped as VerificationFailed,
            // using its message or "KYB Submission failed" when it has none.
            val error = if (e is MelrilorError) e
            else MelrilorError.VerificationFailed(e.message ?: "KYB Submission failed")

            setCurrentError(currentError, error)
            setErrorMessage(errorMessage, error.message)
            setCurrentStep(currentStep, VerificationStep.ERROR)
        }
    }
}

/**
 * Determine what the next step would be after the landing screen
 */
private fun getNextStepAfterLanding(
    workflow: MutableState<Workflow?>,
    selectedDocConfig: MutableState<String?>
): VerificationStep {
    val docTypes = getWorkflow(workflow)?.documentTypes ?: emptyList()
    val isKYB = getWorkflow(workflow)?.isKYBWorkflow() ?: false

    Log.d("MelrilorSDK:VerificationView", "========== DETERMINING NEXT STEP AFTER LANDING ==========")
    Log.d("MelrilorSDK:VerificationView", "Workflow type: ${getWorkflow(workflow)?.workflowType}")
    Log.d("MelrilorSDK:VerificationView", "Is KYB workflow: $isKYB")
    Log.d("MelrilorSDK:VerificationView", "Document types count: ${docTypes.size}")
    Log.d("MelrilorSDK:VerificationView", "Selected doc config: ${getSelectedDocConfig(selectedDocConfig)}")
    Log.d("MelrilorSDK:VerificationView", "=========================================================")

    // Branch order matters: a KYB workflow goes to business documents however many document types
    // it lists, and a null workflow falls through to the last branch.
    return when {
        isKYB -> {
            Log.d("MelrilorSDK:VerificationView", "✅ KYB workflow detected - going to KYB_BUSINESS_DOCUMENTS")
            VerificationStep.KYB_BUSINESS_DOCUMENTS
        }

        docTypes.size > 1 -> {
            Log.d("MelrilorSDK:VerificationView", "✅ Multiple document types - going to DOCUMENT_SELECTION")
            VerificationStep.DOCUMENT_SELECTION
        }

        docTypes.size == 1 -> {
            // With exactly one type, its code becomes the selection, so the flow can skip
            // DOCUMENT_SELECTION.
            setSelectedDocConfig(selectedDocConfig, docTypes[0].documentCode)
            Log.d("MelrilorSDK:VerificationView", "✅ Single document type auto-selected: ${getSelectedDocConfig(selectedDocConfig)} - going to ID_FRONT")
            VerificationStep.ID_FRONT
        }

        else -> {
            // With zero types, the selected config keeps whatever value it already held.
            Log.d("MelrilorSDK:VerificationView", "✅ No document types from API - going to ID_FRONT")
            VerificationStep.ID_FRONT
        }
    }
}
