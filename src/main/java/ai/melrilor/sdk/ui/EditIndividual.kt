/*
 * Reloads a linked individual from the KYB data into the individual capture states for editing: it
 * records the individual's list position, restores the document type, decodes the three stored
 * base64 images back to bitmaps and jumps to the individual review step, reporting any exception
 * through the error message state.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.LinkedIndividual
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * Edit an existing linked individual by loading their data back into the individual capture forms.
 */
internal suspend fun editIndividual(
    individual: LinkedIndividual,
    kybData: MutableState<KYBData>,
    editingIndividualIndex: MutableState<Int?>,
    currentIndividualDocType: MutableState<String?>,
    currentIndividualIdFront: MutableState<Bitmap?>,
    currentIndividualIdBack: MutableState<Bitmap?>,
    currentIndividualSelfie: MutableState<Bitmap?>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>
) {
    try {
        Log.d("MelrilorSDK:VerificationView", "Editing individual: ${individual.documentType}")

        // Find the index of this individual
        val index = kybData.value.linkedIndividuals.indexOf(individual)
        editingIndividualIndex.value = index

        // Load their data back into the capture forms
        currentIndividualDocType.value = individual.documentType
        // The states are filled one at a time, so if a later decode throws, the index, document
        // type and any images already decoded stay overwritten while the step does not change.
        currentIndividualIdFront.value = ImageProcessor.base64ToBitmap(individual.idFrontImage)
        currentIndividualIdBack.value = ImageProcessor.base64ToBitmap(individual.idBackImage)
        currentIndividualSelfie.value = ImageProcessor.base64ToBitmap(individual.selfieImage)

        Log.d("MelrilorSDK:VerificationView", "Loaded individual data for editing (index: $index)")

        // Go to review screen
        currentStep.value = VerificationStep.KYB_INDIVIDUAL_REVIEW
    } catch (e: Exception) {
        Log.e("MelrilorSDK:VerificationView", "Failed to load individual for editing", e)
        errorMessage.value = "Failed to load individual data: ${e.message}"
    }
}
