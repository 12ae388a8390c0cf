/*
 * Immutable landing-screen settings: images, message, tagline and link default to null, while the
 * three button labels default to fixed English text.
 */
package ai.melrilor.sdk.models

data class LandingCustomization(
    val backgroundImage: String? = null,
    val logoUrl: String? = null,
    val heroImage: String? = null,
    val heroMessage: String? = null,
    val tagline: String? = null,
    val getStartedButtonText: String = "Get Started",
    val skipButtonText: String = "Skip",
    val learnMoreButtonText: String = "Learn More",
    val learnMoreUrl: String? = null
)
