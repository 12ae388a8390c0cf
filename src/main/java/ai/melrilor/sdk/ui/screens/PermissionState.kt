/*
 * Lists the states of a recording permission: still being checked, granted or denied.
 */
package ai.melrilor.sdk.ui.screens

/**
 * Permission state for recording
 */
enum class PermissionState {
    CHECKING,
    GRANTED,
    DENIED
}
