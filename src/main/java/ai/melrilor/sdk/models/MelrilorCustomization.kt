package ai.melrilor.sdk.models

/**
 * Customization settings for the Melrilor Verify SDK.
 * All properties are optional; defaults will be used if not provided.
 */
data class MelrilorCustomization(
    /** Landing page customization. */
    val landing: LandingCustomization? = null,

    /** Theme customization. */
    val theme: ThemeCustomization? = null,

    /** Messages customization. */
    val messages: MessagesCustomization? = null,

    /** Camera customization. */
    val camera: CameraCustomization? = null,

    // Theme Colors
    /** Primary brand color (hex format, e.g., "#00b8ff"). */
    val primaryColor: String = "#00b8ff",

    /** Secondary brand color (hex format, e.g., "#17D27C"). */
    val secondaryColor: String = "#17D27C",

    /** Accent color for highlights and CTAs (hex format, e.g., "#fa764a"). */
    val accentColor: String = "#fa764a",

    /** Background color (hex format, e.g., "#ffffff"). */
    val backgroundColor: String = "#ffffff",

    /** Text color (hex format, e.g., "#333333"). */
    val textColor: String = "#333333",

    /** Button text color (hex format, e.g., "#FFFFFF"). */
    val buttonTextColor: String = "#FFFFFF",

    /** Success color for positive feedback (hex format, e.g., "#17D27C"). */
    val successColor: String = "#17D27C",

    /** Error color for warnings and errors (hex format, e.g., "#FF4842"). */
    val errorColor: String = "#FF4842",

    /** Warning color for alerts (hex format, e.g., "#FFC107"). */
    val warningColor: String = "#FFC107",

    // Identity
    /** Custom logo URL to display on the verification screen. */
    val logoUrl: String? = null,

    // Images
    /** Custom hero/banner image URL for the landing screen. */
    val heroImage: String? = null,

    /** Custom background image URL for the verification screen. */
    val backgroundImage: String? = null,

    // Page Content
    /** Custom title (alias: landingTitle). */
    val title: String? = null,

    /** Custom tagline/subtitle (alias: landingSubtitle). */
    val tagline: String? = null,

    /** Custom tagline message for the landing screen. */
    val heroMessage: String? = null,

    /** Custom "Get Started" button text. */
    val getStartedButtonText: String = "Get Started",

    /** Custom "Skip" button text. */
    val skipButtonText: String = "Skip",

    /** Custom "Learn More" button text. */
    val learnMoreButtonText: String = "Learn More",

    /** Custom "Learn More" URL. */
    val learnMoreUrl: String? = null,

    // Legacy Support (for backward compatibility)
    /** @deprecated Use [title] instead */
    @Deprecated("Use title instead", ReplaceWith("title"))
    val landingTitle: String? = null,

    /** @deprecated Use [tagline] instead */
    @Deprecated("Use tagline instead", ReplaceWith("tagline"))
    val landingSubtitle: String? = null,

    /** Show/hide the branding logo. */
    val showLogo: Boolean = true
)
