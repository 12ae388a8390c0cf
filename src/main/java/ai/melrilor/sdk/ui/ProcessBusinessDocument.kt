/*
 * Stores the captured bitmap for the selected business document type and encodes it to Base64. It
 * replaces whatever business document KYBData held, ends capture mode and moves to the review
 * step. Any exception is logged and surfaced through errorMessage, and capture mode is still
 * ended.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.BusinessDocument
import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

//Process business document
internal suspend fun processBusinessDocument(
    selectedBusinessDocType: MutableState<DocumentTypeOption?>,
    bitmap: Bitmap,
    businessDocBitmap: MutableState<Bitmap?>,
    kybData: MutableState<KYBData>,
    isCapturingBusinessDocument: MutableState<Boolean>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
    try {
        // With no type selected the function returns silently. The bitmap is not stored, capture
        // mode stays on and the step does not change.
        val businessDocType = selectedBusinessDocType.value ?: return
        businessDocBitmap.value = bitmap
        val businessDocBase64 = ImageProcessor.bitmapToBase64(bitmap)

        // Store this single document in kybData
        kybData.value.businessDocuments.clear() // Only allow one
        kybData.value.businessDocuments.add(
            BusinessDocument(businessDocType.documentCode, businessDocType.documentName, businessDocBase64)
        )

        Log.d("MelrilorSDK:VerificationView", "Business document captured: ${businessDocType.documentName}")
        isCapturingBusinessDocument.value = false

        // Move to review step
        currentStep.value = VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW
    } catch (e: Exception) {
        Log.e("MelrilorSDK:VerificationView", "Failed to process business document", e)
        errorMessage.value = "Failed to process document: ${e.message}"
        isCapturingBusinessDocument.value = false
    }
}
