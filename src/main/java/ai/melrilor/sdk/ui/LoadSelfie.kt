/*
 * Loads a selfie image picked by URI into the Compose state for the current individual's selfie,
 * then moves the flow to the individual review step; any exception while loading is logged and
 * shown through the error message state instead.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState

internal suspend fun loadSelfie(
    uri: Uri,
    context: Context,
    currentIndividualSelfie: MutableState<Bitmap?>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
    try {
        Log.d(
            "MelrilorSDK:VerificationView",
            "Loading selfie from URI: $uri"
        )
        // The selfie state is written only after this load returns, so a failed load leaves the
        // previous selfie and the current step unchanged.
        val bitmap =
            ImageProcessor.loadBitmapFromUri(
                context,
                uri
            )
        currentIndividualSelfie.value = bitmap
        Log.d(
            "MelrilorSDK:VerificationView",
            "KYB Individual selfie uploaded successfully"
        )
        currentStep.value = VerificationStep.KYB_INDIVIDUAL_REVIEW
    } catch (e: Exception) {
        Log.e(
            "MelrilorSDK:VerificationView",
            "Failed to load selfie from URI",
            e
        )
        errorMessage.value =
            "Failed to load image: ${e.message}"
    }
}
