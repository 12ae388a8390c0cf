package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for fetching a verification workflow by its id.
 */
data class GetWorkflowRequest(
    val menu: String = "flow",
    val method: String = "getVerificationWorkflowById",
    @SerializedName("work_flow_id") val workflowId: String,
    @SerializedName("client_id") val clientId: String,
    val rpcQueue: String = "idv-gateway-v2",
)
