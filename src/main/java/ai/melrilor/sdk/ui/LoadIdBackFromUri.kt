/*
 * Loads the back of a linked individual's ID from a URI into shared state and advances to the
 * selfie step. A failure is logged and shown through errorMessage without changing the step.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

//Load ID back from URI
internal fun loadIdBackFromUri(
    uri: Uri,
    context: Context,
    currentIndividualIdBack: MutableState<Bitmap?>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
        try {
            Log.d("MelrilorSDK:VerificationView", "Loading ID back from URI: $uri")
            val bitmap = ImageProcessor.loadBitmapFromUri(
                context = context,
                uri = uri
            )
            // If loading throws, control jumps to the catch, leaving the previous back image and
            // the current step untouched.
            currentIndividualIdBack.value = bitmap
            Log.d("MelrilorSDK:VerificationView", "KYB Individual ID back uploaded successfully")

            // Move to next step
            currentStep.value = VerificationStep.SELFIE
        } catch (e: Exception) {
            Log.e("MelrilorSDK:VerificationView", "Failed to load ID back from URI", e)
            errorMessage.value = "Failed to load image: ${e.message}"
        }
}
