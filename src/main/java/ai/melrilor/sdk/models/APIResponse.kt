/*
 * Generic response envelope with a success flag and an optional payload, error and message.
 */
package ai.melrilor.sdk.models

data class APIResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null,
    val message: String? = null
)
