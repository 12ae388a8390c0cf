/*
 * Holds the body of an identity verification submission, and Gson writes each annotated property
 * under its snake_case key.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Only the workflow, client, config and image URLs need values. Under default Gson settings, a
 * null selfie URL is left out of the JSON.
 */
data class SubmitVerificationRequest(
    val menu: String = "melrilor-ai",
    val method: String = "process_idv",
    @SerializedName("work_flow_id") val workflowId: String,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("config") val config: String,
    @SerializedName("country") val country: String = "Kenyan",
    @SerializedName("id_front_image_url") val idFrontImageUrl: String,
    @SerializedName("id_back_image_url") val idBackImageUrl: String,
    @SerializedName("selfie_image_url") val selfieImageUrl: String?,
    @SerializedName("rpcQueue") val rpcQueue: String = "idv-gateway-v2"
)
