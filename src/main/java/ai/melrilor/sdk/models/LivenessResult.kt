/*
 * Liveness outcome with a required live flag and confidence; score is optional and null unless
 * set.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class LivenessResult(
    @SerializedName("is_live")
    val isLive: Boolean,
    @SerializedName("confidence")
    val confidence: Double,
    @SerializedName("score")
    val score: Double? = null
)
