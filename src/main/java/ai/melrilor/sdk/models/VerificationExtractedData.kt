/*
 * Holds an identity verification result parsed by Gson, covering extracted document fields, image
 * URLs, check results and MRZ data, plus status flags derived from the status string. Sections
 * with no fixed shape are kept as maps or Any? so varied JSON still parses.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a JSON key that is absent leaves null, and
 * Kotlin then also generates the no-argument constructor that Gson can use.
 */
data class VerificationExtractedData(
    @SerializedName("status") val status: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("idv_unique_id") val idvUniqueId: String? = null,
    @SerializedName("document_type") val documentType: String? = null,
    @SerializedName("front") val front: Map<String, Any?>? = null,
    @SerializedName("back") val back: Map<String, Any?>? = null,
    @SerializedName("combined") val combined: CombinedData? = null,
    @SerializedName("mrz_raw") val mrzRaw: String? = null,
    @SerializedName("mrz_parsed") val mrzParsed: Map<String, Any?>? = null,
    @SerializedName("photo_url") val photoUrl: String? = null,
    @SerializedName("selfie_url") val selfieUrl: String? = null,
    @SerializedName("front_id_url") val frontIdUrl: String? = null,
    @SerializedName("back_id_url") val backIdUrl: String? = null,
    @SerializedName("signature_url") val signatureUrl: String? = null,
    @SerializedName("fingerprint_url") val fingerprintUrl: String? = null,
    @SerializedName("photo_comparison") val photoComparison: PhotoComparisonResult? = null,
    @SerializedName("liveness_detection") val livenessDetection: LivenessDetectionData? = null,
    @SerializedName("age_verification") val ageVerification: Any? = null,
    @SerializedName("expiry_validation") val expiryValidation: Any? = null,
    @SerializedName("government_db_checks") val governmentDbChecks: Any? = null,
    @SerializedName("document_authenticity") val documentAuthenticity: DocumentAuthenticityData? = null,
    @SerializedName("performance_metrics") val performanceMetrics: Any? = null
) {
    // Exact, case-sensitive match; null, "Success" or "pending" give false, and so does isFailed
    // for the last two.
    val isSuccess: Boolean get() = status == "success"

    // The backend reports failure as either "fail" or "failed".
    val isFailed: Boolean get() = status == "fail" || status == "failed"
    // Gives a fixed message rather than the error field, and only when isFailed is true.
    val statusError: String? get() = if (isFailed) "Verification failed" else null
}
