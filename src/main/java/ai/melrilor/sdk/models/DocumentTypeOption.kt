/*
 * One document type a workflow offers (its document_type_object entries), or one the view lists
 * itself; the code is what gets submitted as the config, the name is what the user sees.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class DocumentTypeOption(
    @SerializedName("document_code") val documentCode: String = "",
    @SerializedName("document_name") val documentName: String = "",
    @SerializedName("country_name") val countryName: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("is_supported") val isSupported: Boolean = true
)
