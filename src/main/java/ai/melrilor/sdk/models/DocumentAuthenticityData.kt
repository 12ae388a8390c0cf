/*
 * Holds a document authenticity result read by Gson from snake_case JSON keys: overall verdict,
 * confidence and risk level, plus loosely typed front and back maps.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key absent from the JSON leaves that property null.
 */
data class DocumentAuthenticityData(
    @SerializedName("overall_authentic") val overallAuthentic: Boolean? = null,
    @SerializedName("overall_confidence") val overallConfidence: Double? = null,
    @SerializedName("overall_risk_level") val overallRiskLevel: String? = null,
    @SerializedName("front") val front: Map<String, Any>? = null,
    @SerializedName("back") val back: Map<String, Any>? = null
)
