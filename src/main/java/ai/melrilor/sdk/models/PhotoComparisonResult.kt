package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

// ======================================
// Photo Comparison Result
// ======================================

data class PhotoComparisonResult(
    @SerializedName("match") val match: Boolean? = null,
    @SerializedName("confidence") val confidence: Double? = null,
    @SerializedName("score") val score: Double? = null
)
