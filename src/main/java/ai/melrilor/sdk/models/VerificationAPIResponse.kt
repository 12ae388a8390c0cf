package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/** Top-level verification API response. */
data class VerificationAPIResponse(
    @SerializedName("result")
    val result: VerificationResultWrapper? = null,
    @SerializedName("error")
    val error: String? = null,

    /** HTTP status code from the response (not deserialized from JSON). */
    @Transient
    var httpStatusCode: Int? = null
)
