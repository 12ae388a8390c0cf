package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Individual verification data entry
 */
data class VerificationDataEntry(
    @SerializedName("units")
    val units: Int? = null,

    @SerializedName("timestamp")
    val timestamp: String? = null,

    @SerializedName("work_flow_id")
    val workFlowId: String? = null,

    @SerializedName("work_flow_name")
    val workFlowName: String? = null,

    @SerializedName("document_type")
    val documentType: String? = null,

    @SerializedName("extracted_data")
    val extractedData: VerificationExtractedData? = null
)
