package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * SDK Configuration Model
 *
 * Represents the configuration data.
 */
data class SdkConfig(
    /// Logo URL
    @SerializedName("logo")
    val logo: String? = null,

    /// Hero image URL
    @SerializedName("hero_image")
    val heroImage: String? = null,

    /// Background image URL
    @SerializedName("background_image")
    val backgroundImage: String? = null,

    /// Default title
    @SerializedName("title")
    val title: String? = null,

    /// Default tagline
    @SerializedName("tagline")
    val tagline: String? = null,

    /// Grouped color configuration
    @SerializedName("colors")
    val colors: SdkColors? = null,

    /// Top-level color fields, used when colors does not provide a value
    @SerializedName("primary_color")
    private val _primaryColor: String? = null,

    @SerializedName("secondary_color")
    private val _secondaryColor: String? = null,

    /// Button text color
    @SerializedName("button_text_color")
    val buttonTextColor: String? = null,

    /// Success color
    @SerializedName("success_color")
    val successColor: String? = null,

    /// Error color
    @SerializedName("error_color")
    val errorColor: String? = null,

    /// Get started button text
    @SerializedName("get_started_button_text")
    val getStartedButtonText: String? = null,

    /// Learn more button text
    @SerializedName("learn_more_button_text")
    val learnMoreButtonText: String? = null,

    /// Learn more URL
    @SerializedName("learn_more_url")
    val learnMoreUrl: String? = null,

    /// UI Framework
    @SerializedName("ui_framework")
    val uiFramework: String? = null
) {
    /// Get primary color (falls back to primary_color)
    val primaryColor: String?
        get() = colors?.primary ?: _primaryColor

    /// Get secondary color (falls back to secondary_color)
    val secondaryColor: String?
        get() = colors?.secondary ?: _secondaryColor

    /// Get text color
    val textColor: String?
        get() = colors?.text

    /// Get background color
    val backgroundColor: String?
        get() = colors?.background
}
