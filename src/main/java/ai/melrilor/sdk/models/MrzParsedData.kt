/*
 * Holds machine-readable zone fields that Gson fills from snake_case JSON keys via the
 * annotations; every field is nullable and defaults to null, so a missing key leaves that field
 * null.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * allChecksPass is a nullable Boolean, so null means the value was absent, not false.
 */
data class MrzParsedData(
    @SerializedName("raw") val raw: String? = null,
    @SerializedName("sex") val sex: String? = null,
    @SerializedName("surname") val surname: String? = null,
    @SerializedName("given_names") val givenNames: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,
    @SerializedName("date_of_expiry") val dateOfExpiry: String? = null,
    @SerializedName("document_number") val documentNumber: String? = null,
    @SerializedName("national_id_number") val nationalIdNumber: String? = null,
    @SerializedName("all_checks_pass") val allChecksPass: Boolean? = null
)
