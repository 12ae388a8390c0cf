/*
 * Carries a readable explanation and a suggested next step for one failure code.
 */
package ai.melrilor.sdk.models

data class ValidationFailure(
    val code: String,
    val title: String,
    val description: String,
    val action: String
)
