/*
 * Grouped colour strings of an SDK config; SdkConfig reads them before its top-level colour fields.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class SdkColors(
    @SerializedName("primary") val primary: String? = null,
    @SerializedName("secondary") val secondary: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("background") val background: String? = null
)
