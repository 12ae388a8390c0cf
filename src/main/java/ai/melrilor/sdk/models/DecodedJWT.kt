package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Decoded JWT payload.
 */
data class DecodedJWT(
    @SerializedName("work_flow_id", alternate = ["workflowId"])
    val workflowId: String,

    @SerializedName("client_id", alternate = ["clientId"])
    val clientId: String,

    @SerializedName("organisation_id", alternate = ["organisationId"])
    val organisationId: Int,

    @SerializedName("api_url", alternate = ["apiUrl"])
    val apiUrl: String,

    @SerializedName("refresh_token")
    val refreshToken: String,

    @SerializedName("config")
    val config: String? = null,

    @SerializedName("exp") val exp: Long? = null,
    @SerializedName("iat") val iat: Long? = null,

    @SerializedName("logo")
    val logo: String? = null,

    @SerializedName("heroImage")
    val heroImage: String? = null,

    @SerializedName("backgroundImage")
    val backgroundImage: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("tagline")
    val tagline: String? = null,

    @SerializedName("primaryColor")
    val primaryColor: String? = null,

    @SerializedName("secondaryColor")
    val secondaryColor: String? = null
)
