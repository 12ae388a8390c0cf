/*
 * Which capture is taken: ID front, ID back or selfie.
 */
package ai.melrilor.sdk.models

enum class CaptureMode {
    ID_FRONT, ID_BACK, SELFIE
}
