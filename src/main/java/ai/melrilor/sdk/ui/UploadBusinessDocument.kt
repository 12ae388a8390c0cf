/*
 * Turns a device file picked by URI into the single business document of the KYB data: the image
 * is decoded into a bitmap for display, encoded to base64 for the stored record, tagged with the
 * chosen document type's code and name, and the flow then advances to the business document review
 * step. Failures are logged and reported with a fixed message.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.BusinessDocument
import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState

internal suspend fun uploadBusinessDocument(
    uri: Uri,
    context: Context,
    docType: DocumentTypeOption,
    businessDocBitmap: MutableState<Bitmap?>,
    kybData: MutableState<KYBData>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
    Log.d(
        "MelrilorSDK:VerificationView",
        "File upload from device: $uri"
    )
    try {
        val bitmap =
            ImageProcessor.loadBitmapFromUri(
                context,
                uri
            )
        businessDocBitmap.value = bitmap
        // The preview bitmap is already set at this point, so if encoding throws, the preview
        // changes while the document list and the step stay as they were.
        val base64 =
            ImageProcessor.bitmapToBase64(
                bitmap
            )

        // The uploaded file replaces any previously added business document
        kybData.value.businessDocuments.clear()
        kybData.value.businessDocuments.add(
            BusinessDocument(
                documentCode = docType.documentCode,
                documentName = docType.documentName,
                imageData = base64
            )
        )
        currentStep.value = VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW
    } catch (e: Exception) {
        Log.e(
            "MelrilorSDK:VerificationView",
            "Failed to load image from URI",
            e
        )
        errorMessage.value = "Failed to load image"
    }
}
