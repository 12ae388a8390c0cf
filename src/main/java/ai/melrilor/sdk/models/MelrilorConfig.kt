/*
 * Immutable settings bundle; every field except token defaults to null when omitted.
 */
package ai.melrilor.sdk.models

data class MelrilorConfig(
    val token: String,
    val requiresSelfie: Boolean? = null,
    val customization: MelrilorCustomization? = null,
    val onStepChange: ((VerificationStep) -> Unit)? = null
)
