package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Workflow step data model
 */
data class WorkflowStep(
    @SerializedName("step_id")
    val stepId: String = "",
    @SerializedName("name", alternate = ["step_name"])
    val stepName: String = "",
    @SerializedName("order", alternate = ["step_order"])
    val stepOrder: Int = 0,
    @SerializedName("required")
    val required: Boolean = false,
    @SerializedName("description")
    val description: String = "",
    @SerializedName("component_id")
    val componentId: Int = 0
)
