/*
 * Holds a verification response that Gson builds from JSON; every field is nullable and defaults
 * to null, so absent keys simply stay null. The computed properties read status, the error fields
 * and validationResult to give success, error and validation flags and one message, recomputing
 * from the constructor values on each access.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Complete verification result
 */
data class VerificationResult(
    @SerializedName("verification_id")
    val verificationId: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("confidence_score")
    val confidenceScore: Double? = null,
    @SerializedName("extracted_data")
    val extractedData: ExtractedData? = null,
    @SerializedName("face_match")
    val faceMatch: FaceMatchResult? = null,
    @SerializedName("photo_comparison")
    val photoComparison: PhotoComparisonResult? = null,
    @SerializedName("liveness")
    val liveness: LivenessResult? = null,
    @SerializedName("age_verification")
    val ageVerification: AgeVerificationResult? = null,
    @SerializedName("document_verification")
    val documentVerification: DocumentVerification? = null,
    @SerializedName("selfie_url")
    val selfieUrl: String? = null,
    @SerializedName("raw_data")
    val rawData: Any? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("combined")
    val combined: ExtractedData? = null,
    @SerializedName("front")
    val front: Any? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("v_field39")
    val errorCode: String? = null,
    @SerializedName("v_field48")
    val errorMessage: String? = null,
    val validationResult: ValidationResult? = null
) {
    /**
     * Exact, case-sensitive match, so a null or any other status reads as not successful.
     */
    val isSuccess: Boolean
        get() = status == "success"

    /**
     * With no validationResult the check counts as passed.
     */
    val isValidationPassed: Boolean
        get() = validationResult?.passed ?: true

    /**
     * Gives an empty list rather than null when validationResult is absent.
     */
    val validationFailures: List<ValidationFailure>
        get() = validationResult?.failures ?: emptyList()

    /**
     * Not the inverse of isSuccess: with a null or unrecognised status and no error fields, both
     * are false.
     */
    val isError: Boolean
        get() = !error.isNullOrEmpty() ||
                !errorCode.isNullOrEmpty() ||
                status == "failed" || status == "fail"

    /**
     * Returns the first non-empty source in order: error, errorMessage, then fixed text for either
     * failed status spelling. An errorCode alone makes isError true but leaves this null.
     */
    val errorDescription: String?
        get() {
            if (!error.isNullOrEmpty()) return error
            if (!errorMessage.isNullOrEmpty()) return errorMessage
            if (status == "fail" || status == "failed") return "Verification failed"
            return null
        }
}
