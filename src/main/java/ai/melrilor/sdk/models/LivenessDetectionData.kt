/*
 * Nullable Gson-mapped liveness fields, which toLivenessResult converts into a non-null
 * LivenessResult.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Liveness detection data, mapped from JSON by Gson.
 */
data class LivenessDetectionData(
    @SerializedName("liveness")
    val liveness: Boolean? = null,
    @SerializedName("liveness_confidence")
    val livenessConfidence: Double? = null,
    @SerializedName("liveness_method")
    val livenessMethod: String? = null,
    @SerializedName("liveness_details")
    val livenessDetails: Any? = null
) {
    /**
     * Null liveness maps to false and null confidence to 0.0; method and details are discarded,
     * and score keeps its null default.
     */
    fun toLivenessResult(): LivenessResult {
        return LivenessResult(
            isLive = liveness ?: false,
            confidence = livenessConfidence ?: 0.0
        )
    }
}
