/*
 * Models a verification workflow decoded by Gson, with defaults so that missing JSON fields become
 * empty strings, empty lists or nulls. Helper methods derive the platform config to use, the KYB
 * or KYC type, the linked-individual limit and whether a selfie is needed.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Workflow data model
 */
data class Workflow(
    @SerializedName("work_flow_id")
    val id: String = "",
    
    @SerializedName("work_flow_name")
    val name: String = "",
    
    @SerializedName("steps")
    val steps: List<WorkflowStep> = emptyList(),
    
    @SerializedName("id_types")
    val idTypes: List<String> = emptyList(),
    
    @SerializedName("created_at")
    val createdAt: String = "",
    
    @SerializedName("updated_at")
    val updatedAt: String = "",

    @SerializedName("document_type_object")
    val documentTypes: List<DocumentTypeOption> = emptyList(),

    @SerializedName("web_sdk_configs")
    val webSdkConfigs: SdkConfig? = null,

    @SerializedName("android_sdk_configs")
    val androidSdkConfigs: SdkConfig? = null,

    @SerializedName("ios_sdk_configs")
    val iosSdkConfigs: SdkConfig? = null,

    @SerializedName("react_native_sdk_configs")
    val reactNativeSdkConfigs: SdkConfig? = null,

    @SerializedName("workflow_type")
    val workflowType: String? = null, // "KYC" or "KYB"

    @SerializedName("max_linked_individuals")
    val maxLinkedIndividuals: Int? = null // For KYB workflows
) {
    /**
     * Android config wins, then web, then React Native; the iOS config is never consulted, and
     * null is returned only when all three are null.
     */
    fun getEffectiveSdkConfig(): SdkConfig? {
        return androidSdkConfigs ?: webSdkConfigs ?: reactNativeSdkConfigs
    }
    
    /**
     * Check if this is a KYB workflow
     */
    fun isKYBWorkflow(): Boolean {
        // The comparison ignores case, so "kyb" also matches; a null workflowType gives false.
        return workflowType?.uppercase() == "KYB"
    }
    
    /**
     * Check if this is a KYC workflow
     */
    fun isKYCWorkflow(): Boolean {
        // Any type other than KYB counts as KYC, including null or unrecognised values.
        return !isKYBWorkflow()
    }
    
    /**
     * Get max linked individuals (for KYB workflows)
     */
    fun getMaxLinkedIndividuals(): Int {
        // Falls back to 5 only when the field is absent; an explicit 0 is kept.
        return maxLinkedIndividuals ?: 5
    }
    
    /**
     * Detect if workflow requires selfie based on step names
     * Common identifiers for selfie/liveness steps
     */
    fun requiresSelfie(): Boolean {
        if (steps.isEmpty()) {
            // If no steps, default to true to be safe
            return true
        }
        
        val selfieStepNames = listOf(
            "face matching",
            "liveness detection",
            "age verification",
            "selfie",
            "photo comparison",
            "face capture"
        )
        
        // Matches by substring on the lowercased step name, so "Selfie Upload" or "Passive
        // Liveness Detection" both count.
        return steps.any { step ->
            selfieStepNames.any { keyword ->
                step.stepName.lowercase().contains(keyword)
            }
        }
    }
    
    /**
     * Check if workflow requires selfie from config
     */
    fun requiresSelfieFromConfig(config: String?): Boolean {
        if (config.isNullOrEmpty()) {
            return true // Default to required
        }
        
        return try {
            // Parse config string like "[1, 2, 3, 4]"
            val cleanConfig = config.trim().removePrefix("[").removeSuffix("]")
            // For " [1, 2, x, 4] ", trimming and stripping the brackets leaves "1, 2, x, 4", which
            // parses to [1, 2, 4]; non-numeric entries are dropped instead of failing.
            val steps = cleanConfig.split(",").mapNotNull { it.trim().toIntOrNull() }
            // "[]" parses to an empty list, so the result is false; the result is true only when 3
            // is among the parsed values.
            steps.contains(3) // Step 3 is typically selfie
        } catch (e: Exception) {
            true // Default to required on error
        }
    }
}
