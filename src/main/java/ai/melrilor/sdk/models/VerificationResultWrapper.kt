/*
 * Models the verification API response as deserialized by Gson, where the same results may arrive
 * either at the top level or inside the first data entry's extracted data. Every accessor checks
 * the top-level field first and then falls back to that first entry. validateComprehensively turns
 * the available results into failure messages. toVerificationResult builds on that validation,
 * taking its final status from it and merging both locations into one VerificationResult.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Wrapper for the complete verification API response.
 */
data class VerificationResultWrapper(
    @SerializedName("status") val status: String? = null, // "success", "failed"
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<VerificationDataEntry>? = null,
    @SerializedName("error") val error: String? = null,
    
    @SerializedName("combined") val combined: CombinedData? = null,
    @SerializedName("photo_comparison") val photoComparison: PhotoComparisonResult? = null,
    @SerializedName("liveness_detection") val livenessDetection: LivenessDetectionData? = null,
    @SerializedName("selfie_url") val selfieUrl: String? = null,
    @SerializedName("idv_unique_id") val idvUniqueId: String? = null,
    @SerializedName("front") val front: Any? = null,
    @SerializedName("back") val back: Any? = null,
    @SerializedName("mrz_raw") val mrzRaw: String? = null,
    @SerializedName("mrz_parsed") val mrzParsed: MrzParsedData? = null,
    @SerializedName("verification_decision") val verificationDecision: String? = null,
) {
    /**
     * Indicates if the API call itself was successful (top-level status)
     */
    fun isApiSuccess(): Boolean {
        return status == "success"
    }

    /**
     * Gets the first entry from the data list, containing the main verification results.
     */
    fun getFirstEntry(): VerificationDataEntry? {
        return data?.firstOrNull()
    }

    /**
     * Checks if the verification was successful.
     */
    val isVerificationSuccess: Boolean
        get() {
            // A top-level "success" wins outright, so a nested failure status is never consulted
            // in that case.
            if (status == "success") return true
            val entry = getFirstEntry() ?: return false
            val extractedData = entry.extractedData
            return extractedData?.status == "success"
        }

    /**
     * Checks if the verification failed.
     */
    val isVerificationFailed: Boolean
        get() {
            // Both "fail" and "failed" count as failure, at the top level and in the entry.
            if (status == "fail" || status == "failed") return true
            val entry = getFirstEntry()
            if (entry != null) {
                val extractedData = entry.extractedData
                // When an entry exists, only its status decides here, and a null nested status
                // yields false.
                return extractedData?.status == "fail" || extractedData?.status == "failed"
            }
            // Without an entry, any non-null status other than "success" counts as failure, for
            // example "pending", while a null status returns false.
            return status != "success" && status != null
        }

    /**
     * Returns the error message if any.
     */
    fun getVerificationError(): String? {
        val entry = getFirstEntry()
        // Precedence is the entry's error, then its statusError, then the top-level error.
        return entry?.extractedData?.error 
            ?: entry?.extractedData?.statusError 
            ?: error
    }

    /**
     * Gets the photo match result.
     */
    val isPhotoMatchSuccess: Boolean
        get() {
            // A true match in either location is enough, and a null comparison counts as no match.
            return photoComparison?.match == true ||
                getFirstEntry()?.extractedData?.photoComparison?.match == true
        }

    /**
     * Returns a comprehensive validation result.
     */
    fun validateComprehensively(): ValidationResult {
        // An "accept" decision skips every check and passes with no reasons.
        val isBypassed = verificationDecision == "accept"
        if (isBypassed) return ValidationResult(passed = true, failures = emptyList())

        val failures = mutableListOf<String>()
        val entry = getFirstEntry()
        val extracted = entry?.extractedData

        if (!isPhotoMatchSuccess) {
            failures.add("face_match_failed")
        }

        // The MRZ text is taken from top-level mrzRaw, then mrzParsed.raw, then the entry, and an
        // empty or whitespace value counts as missing.
        val mrzRawValue = mrzRaw ?: mrzParsed?.raw ?: extracted?.mrzRaw
        if (mrzRawValue.isNullOrBlank()) {
            failures.add("ocr_extraction_incomplete")
        }

        val liveness = livenessDetection ?: extracted?.livenessDetection
        // Missing liveness data becomes 0.0, so the anomaly check below cannot fire without it.
        val confidence = liveness?.livenessConfidence ?: 0.0
        // This adds a reason only when photo matching also failed. Confidence 1.0 with no match
        // therefore yields both face_match_failed and liveness_anomaly_detected.
        if (confidence == 1.0 && !isPhotoMatchSuccess) {
            failures.add("liveness_anomaly_detected")
        }

        // Reason codes are turned into messages, and the result passes only when no codes were
        // collected.
        val failureMessages = failures.map { ValidationMessages.getFailure(it) }
        return ValidationResult(passed = failureMessages.isEmpty(), failures = failureMessages)
    }

    /**
     * Converts the wrapper to a unified VerificationResult model.
     */
    fun toVerificationResult(): VerificationResult {
        val entry = getFirstEntry()
        val extracted = entry?.extractedData
        val validation = validateComprehensively()
        val finalStatus = when {
            // On success the response's own status is kept, so a top-level "failed" stays "failed"
            // even when validation passed.
            validation.passed -> status ?: extracted?.status ?: "success"
            else -> "failed"
        }
        
        // Each field prefers the top-level value over the entry's. rawData falls back to the
        // whole wrapper when there is no entry.
        return VerificationResult(
            verificationId = idvUniqueId ?: extracted?.idvUniqueId,
            status = finalStatus,
            extractedData = combined?.toExtractedData() ?: extracted?.combined?.toExtractedData(),
            photoComparison = photoComparison ?: extracted?.photoComparison,
            liveness = livenessDetection?.toLivenessResult() ?: extracted?.livenessDetection?.toLivenessResult(),
            selfieUrl = selfieUrl ?: extracted?.selfieUrl,
            rawData = entry ?: this,
            error = error ?: extracted?.error,
            validationResult = validation
        )
    }
}
