/*
 * Age check result that Gson maps from snake_case JSON keys, where the date of birth may be
 * absent.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class AgeVerificationResult(
    @SerializedName("age")
    val age: Int,

    @SerializedName("is_adult")
    val isAdult: Boolean,

    @SerializedName("date_of_birth")
    val dateOfBirth: String? = null
)
