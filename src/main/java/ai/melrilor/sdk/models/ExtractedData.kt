/*
 * Identity-document fields in the SDK's own names, as CombinedData.toExtractedData fills them;
 * Gson maps each from a snake_case key, and a missing key leaves its field null.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class ExtractedData(
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("national_id") val nationalId: String? = null,
    @SerializedName("dob") val dob: String? = null,
    @SerializedName("place_of_birth") val placeOfBirth: String? = null,
    @SerializedName("sex") val sex: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("issue_date") val issueDate: String? = null,
    @SerializedName("document_number") val documentNumber: String? = null
)
