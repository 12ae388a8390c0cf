/*
 * Maps a JSON response envelope whose fields are all optional strings.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Only workflowId and clientId rename snake_case keys.
 */
data class RawAPIResponse(
    val menu: String? = null,
    val method: String? = null,
    @SerializedName("work_flow_id") val workflowId: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    val result: String? = null,
    val error: String? = null
)
