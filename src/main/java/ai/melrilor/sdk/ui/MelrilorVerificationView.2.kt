/*
 * Wraps each of the verification screen's Compose MutableState holders in a private read and write
 * pair. Each function takes the holder as a parameter instead of capturing it, so the functions
 * keep no state of their own and act only on the instance passed in. Reads return the current
 * value and writes replace it. Because these are snapshot states, Compose sees a write, and any
 * composition that read the same holder is scheduled to recompose. Being private, the pairs can
 * only be called from within this file.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.models.Workflow
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Paired read and write accessors for the screen's remembered state values.

private fun readCurrentStep(currentStep: MutableState<VerificationStep>): VerificationStep =
    currentStep.value

/**
 * The new step is visible to every reader of this same holder instance, and a different holder
 * passed in is left unchanged.
 */
private fun writeCurrentStep(currentStep: MutableState<VerificationStep>, value: VerificationStep) {
    currentStep.value = value
}

private fun readWorkflow(workflow: MutableState<Workflow>): Workflow =
    workflow.value

/**
 * Workflow is non-nullable, so there is no cleared state and every write must supply a concrete
 * workflow.
 */
private fun writeWorkflow(workflow: MutableState<Workflow>, value: Workflow) {
    workflow.value = value
}

private fun readDecodedJWT(decodedJWT: MutableState<DecodedJWT?>): DecodedJWT? =
    decodedJWT.value

/**
 * Writing null clears the decoded token, so callers of readDecodedJWT must handle a null result.
 */
private fun writeDecodedJWT(decodedJWT: MutableState<DecodedJWT?>, value: DecodedJWT?) {
    decodedJWT.value = value
}

private fun readAccessToken(accessToken: MutableState<String?>): String? =
    accessToken.value

/**
 * Null is stored as given, so a null from readAccessToken means no token is currently held.
 */
private fun writeAccessToken(accessToken: MutableState<String?>, value: String?) {
    accessToken.value = value
}

// Document config
private fun readSelectedDocConfig(selectedDocConfig: MutableState<String?>): String? =
    selectedDocConfig.value

/**
 * The string is stored without any check against the available document options.
 */
private fun writeSelectedDocConfig(selectedDocConfig: MutableState<String?>, value: String?) {
    selectedDocConfig.value = value
}

// Captured images
private fun readIdFrontImage(idFrontImage: MutableState<Bitmap?>): Bitmap? =
    idFrontImage.value

/**
 * Stores the Bitmap reference passed in, and writing null is the way to drop the captured front
 * image.
 */
private fun writeIdFrontImage(idFrontImage: MutableState<Bitmap?>, value: Bitmap?) {
    idFrontImage.value = value
}

private fun readIdBackImage(idBackImage: MutableState<Bitmap?>): Bitmap? =
    idBackImage.value

/**
 * Independent of the front image, so writing one side never clears or replaces the other.
 */
private fun writeIdBackImage(idBackImage: MutableState<Bitmap?>, value: Bitmap?) {
    idBackImage.value = value
}

private fun readSelfieImage(selfieImage: MutableState<Bitmap?>): Bitmap? =
    selfieImage.value

/**
 * Writing null removes the selfie while leaving both ID images as they are.
 */
private fun writeSelfieImage(selfieImage: MutableState<Bitmap?>, value: Bitmap?) {
    selfieImage.value = value
}

// UI State
private fun readIsLoading(isLoading: MutableState<Boolean>): Boolean =
    isLoading.value

/**
 * Nothing in these accessors resets the flag, so it keeps the last written value until another
 * write.
 */
private fun writeIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun readErrorMessage(errorMessage: MutableState<String?>): String? =
    errorMessage.value

/**
 * Null means no message to show.
 */
private fun writeErrorMessage(errorMessage: MutableState<String?>, value: String?) {
    errorMessage.value = value
}

private fun readVerificationResult(verificationResult: MutableState<VerificationResult?>): VerificationResult? =
    verificationResult.value

/**
 * Null means no result is held yet.
 */
private fun writeVerificationResult(verificationResult: MutableState<VerificationResult?>, value: VerificationResult?) {
    verificationResult.value = value
}

private fun readCurrentError(currentError: MutableState<MelrilorError?>): MelrilorError? =
    currentError.value

/**
 * This is kept apart from the errorMessage string, so writing one leaves the other unchanged.
 */
private fun writeCurrentError(currentError: MutableState<MelrilorError?>, value: MelrilorError?) {
    currentError.value = value
}

// Camera permission state
private fun readCameraPermissionGranted(cameraPermissionGranted: MutableState<Boolean>): Boolean =
    cameraPermissionGranted.value

/**
 * Only records the flag and does not request or check the permission itself.
 */
private fun writeCameraPermissionGranted(cameraPermissionGranted: MutableState<Boolean>, value: Boolean) {
    cameraPermissionGranted.value = value
}

// KYB-specific state
private fun readKybData(kybData: MutableState<KYBData?>): KYBData? =
    kybData.value

/**
 * Null means no KYB data is held.
 */
private fun writeKybData(kybData: MutableState<KYBData?>, value: KYBData?) {
    kybData.value = value
}

// KYB document capture state
private fun readSelectedBusinessDocType(selectedBusinessDocType: MutableState<DocumentTypeOption>): DocumentTypeOption =
    selectedBusinessDocType.value

/**
 * Non-nullable, so this state always holds some document type option.
 */
private fun writeSelectedBusinessDocType(selectedBusinessDocType: MutableState<DocumentTypeOption>, value: DocumentTypeOption) {
    selectedBusinessDocType.value = value
}

private fun readBusinessDocBitmap(businessDocBitmap: MutableState<Bitmap?>): Bitmap? =
    businessDocBitmap.value

/**
 * A null write drops the captured business document image.
 */
private fun writeBusinessDocBitmap(businessDocBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    businessDocBitmap.value = value
}

private fun readIsCapturingBusinessDocument(isCapturingBusinessDocument: MutableState<Boolean>): Boolean =
    isCapturingBusinessDocument.value

/**
 * Only the flag changes, and any captured bitmap is kept.
 */
private fun writeIsCapturingBusinessDocument(isCapturingBusinessDocument: MutableState<Boolean>, value: Boolean) {
    isCapturingBusinessDocument.value = value
}

// Individual flow state for agents
private fun readCurrentIndividualDocType(currentIndividualDocType: MutableState<String?>): String? =
    currentIndividualDocType.value

/**
 * The agent individual flow uses holders separate from the main capture ones, so writes here never
 * touch selectedDocConfig.
 */
private fun writeCurrentIndividualDocType(currentIndividualDocType: MutableState<String?>, value: String?) {
    currentIndividualDocType.value = value
}

private fun readCurrentIndividualIdFront(currentIndividualIdFront: MutableState<Bitmap?>): Bitmap? =
    currentIndividualIdFront.value

/**
 * Separate from idFrontImage, so setting this leaves the main front capture unchanged.
 */
private fun writeCurrentIndividualIdFront(currentIndividualIdFront: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualIdFront.value = value
}

private fun readCurrentIndividualIdBack(currentIndividualIdBack: MutableState<Bitmap?>): Bitmap? =
    currentIndividualIdBack.value

/**
 * Null clears only this individual's back image.
 */
private fun writeCurrentIndividualIdBack(currentIndividualIdBack: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualIdBack.value = value
}

private fun readCurrentIndividualSelfie(currentIndividualSelfie: MutableState<Bitmap?>): Bitmap? =
    currentIndividualSelfie.value

/**
 * Null clears only this individual's selfie and leaves the main selfieImage untouched.
 */
private fun writeCurrentIndividualSelfie(currentIndividualSelfie: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualSelfie.value = value
}
