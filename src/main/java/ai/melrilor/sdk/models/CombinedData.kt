/*
 * Holds identity-document fields that Gson reads from snake_case JSON keys, and converts them into
 * the smaller ExtractedData model that the rest of the SDK consumes.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a key missing from the JSON leaves its field
 * null; location is typed Any, so it takes whatever JSON shape arrives.
 */
data class CombinedData(
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("sex") val sex: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,
    @SerializedName("date_of_issue") val dateOfIssue: String? = null,
    @SerializedName("date_of_expiry") val dateOfExpiry: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("document_number") val documentNumber: String? = null,
    @SerializedName("national_id_number") val nationalIdNumber: String? = null,
    @SerializedName("place_of_birth") val placeOfBirth: String? = null,
    @SerializedName("place_of_issue") val placeOfIssue: String? = null,
    @SerializedName("issuing_country") val issuingCountry: String? = null,
    @SerializedName("document_type") val documentType: String? = null,
    @SerializedName("document_code") val documentCode: String? = null,
    @SerializedName("surname") val surname: String? = null,
    @SerializedName("given_names") val givenNames: String? = null,
    @SerializedName("location") val location: Any? = null
) {
    /**
     * Copies nine fields unchanged, nulls included, under new names such as dateOfBirth to dob and
     * nationalIdNumber to nationalId; surname, given names, issuing country, place of issue,
     * document type and code, and location are dropped.
     */
    fun toExtractedData(): ExtractedData {
        return ExtractedData(
            fullName = this.fullName,
            nationalId = this.nationalIdNumber,
            dob = this.dateOfBirth,
            placeOfBirth = this.placeOfBirth,
            sex = this.sex,
            nationality = this.nationality,
            expiryDate = this.dateOfExpiry,
            issueDate = this.dateOfIssue,
            documentNumber = this.documentNumber
        )
    }
}
