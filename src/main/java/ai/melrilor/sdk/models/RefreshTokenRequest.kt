package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for exchanging a refresh token for a new access token.
 */
data class RefreshTokenRequest(
    val menu: String = "auth",
    val method: String = "refreshToken",
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("client_id") val clientId: String?,
    val rpcQueue: String = "idv-gateway-v2",
)
