/*
 * Two ways an image can be obtained: camera or upload.
 */
package ai.melrilor.sdk.models

enum class CaptureMethod {
    CAMERA, UPLOAD
}
