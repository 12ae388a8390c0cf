/*
 * Carries the token fields of a refresh reply, mapped from snake_case JSON keys.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * expiresAt stays a string; expiresIn is an integer.
 */
data class RefreshTokenData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
    @SerializedName("token_type") val tokenType: String? = null
)
