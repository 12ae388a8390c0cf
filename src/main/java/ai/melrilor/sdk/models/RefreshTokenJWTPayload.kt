/*
 * Wraps refresh token data with status and error fields.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * errorCode and errorMessage read the v_field39 and v_field48 keys.
 */
data class RefreshTokenJWTPayload(
    val data: RefreshTokenData? = null,
    val status: String? = null,
    val error: String? = null,
    @SerializedName("v_field39") val errorCode: String? = null,
    @SerializedName("v_field48") val errorMessage: String? = null
)
