/*
 * Groups theme colours as hex strings, each with a default, so a caller can override just the
 * colours it wants by named argument.
 */
package ai.melrilor.sdk.models

data class ThemeCustomization(
    // Primary Colors
    val primaryColor: String = "#00b8ff",
    val secondaryColor: String = "#17D27C",
    val accentColor: String = "#fa764a",
    
    // Background and Text Colors
    val backgroundColor: String = "#ffffff",
    val textColor: String = "#333333",
    val buttonTextColor: String = "#ffffff",
    
    // Status Colors
    val errorColor: String = "#FF5252",
    val successColor: String = "#4CAF50",
    val warningColor: String = "#FFC107"
)
