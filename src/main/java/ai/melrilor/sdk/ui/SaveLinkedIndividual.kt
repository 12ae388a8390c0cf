/*
 * Encodes the three captured images of one linked individual to Base64 and wraps them with the
 * document type in a LinkedIndividual. The result either overwrites the entry being edited or is
 * appended to the KYBData list. The per-individual capture state is then cleared, and the flow
 * returns to the linked-individuals step with empty slots.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.LinkedIndividual
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.services.ImageProcessor

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

//Save linked individual
internal suspend fun saveLinkedIndividual(
    docType: String,
    currentIndividualIdFront: MutableState<Bitmap?>,
    currentIndividualIdBack: MutableState<Bitmap?>,
    currentIndividualSelfie: MutableState<Bitmap?>,
    editingIndividualIndex: MutableState<Int?>,
    kybData: MutableState<KYBData>,
    currentIndividualDocType: MutableState<String?>,
    currentStep: MutableState<VerificationStep>
) {
        // All three bitmaps must already be captured. The non-null assertions throw otherwise,
        // before the list is touched.
        val frontBase64 = ImageProcessor.bitmapToBase64(currentIndividualIdFront.value!!)
        val backBase64 = ImageProcessor.bitmapToBase64(currentIndividualIdBack.value!!)
        val selfieBase64 = ImageProcessor.bitmapToBase64(currentIndividualSelfie.value!!)

        val individual = LinkedIndividual(
            documentType = docType,
            idFrontImage = frontBase64,
            idBackImage = backBase64,
            selfieImage = selfieBase64
        )

        if (editingIndividualIndex.value != null) {
            // The current KYBData's list is changed in place, and the index must lie within it.
            // For example, index 1 in a list of 3 replaces the second entry, and the size stays 3.
            kybData.value.linkedIndividuals[editingIndividualIndex.value!!] = individual
            Log.d("MelrilorSDK:VerificationView", "Individual updated at index: ${editingIndividualIndex.value}")
            // Clearing the index ends edit mode, so the next save appends instead of overwriting.
            editingIndividualIndex.value = null
        } else {
            kybData.value.linkedIndividuals.add(individual)
            Log.d("MelrilorSDK:VerificationView", "Individual added. Total: ${kybData.value.linkedIndividuals.size}")
        }

        currentIndividualDocType.value = null
        currentIndividualIdFront.value = null
        currentIndividualIdBack.value = null
        currentIndividualSelfie.value = null
        currentStep.value = VerificationStep.KYB_LINKED_INDIVIDUALS
}
