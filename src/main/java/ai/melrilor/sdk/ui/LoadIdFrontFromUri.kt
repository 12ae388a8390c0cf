/*
 * Loads the front of a linked individual's ID from a URI into shared state and advances the flow
 * to the ID back step. On failure it records an error message and leaves the step unchanged.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

//Load ID front from URI
internal fun loadIdFrontFromUri(
    uri: Uri,
    context: Context,
    currentIndividualIdFront: MutableState<Bitmap?>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
        try {
            Log.d("MelrilorSDK:VerificationView", "Loading ID front from URI: $uri")
            val bitmap = ImageProcessor.loadBitmapFromUri(
                context = context,
                uri = uri
            )
            // If loading throws, control jumps to the catch, so neither the front image nor the
            // step is changed.
            currentIndividualIdFront.value = bitmap
            Log.d("MelrilorSDK:VerificationView", "KYB Individual ID front uploaded successfully")

            // Move to next step
            currentStep.value = VerificationStep.ID_BACK
        } catch (e: Exception) {
            Log.e("MelrilorSDK:VerificationView", "Failed to load ID front from URI", e)
            errorMessage.value = "Failed to load image: ${e.message}"
        }
}
