/*
 * Default color strings for the ID frame, selfie outline and capture button.
 */
package ai.melrilor.sdk.models

data class CameraCustomization(
    val idFrameColor: String = "#17D27C",
    val selfieOutlineColor: String = "#17D27C",
    val captureButtonColor: String = "#00b8ff"
)
