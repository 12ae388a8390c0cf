package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Submit KYB verification request
 */
data class SubmitKYBVerificationRequest(
    val menu: String = "melrilor-ai",
    val method: String = "process_idv",
    @SerializedName("work_flow_id")
    val workflowId: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("config")
    val config: String,
    @SerializedName("workflow_type")
    val workflowType: String = "KYB",
    @SerializedName("business_documents")
    val businessDocuments: List<BusinessDocumentPayload>,
    @SerializedName("linked_individuals")
    val linkedIndividuals: List<LinkedIndividualPayload>,
    @SerializedName("rpcQueue")
    val rpcQueue: String = "idv-gateway-v2"
)
