package ai.melrilor.sdk.models

// Raw refresh token response
data class RawRefreshTokenResponse(
    val result: String? = null,
    val error: String? = null,
    val status: String? = null
)
