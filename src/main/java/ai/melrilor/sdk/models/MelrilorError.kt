/*
 * Defines the closed set of exceptions the SDK can throw, grouped by authentication, network,
 * token, workflow, camera, image, verification and compression failures. Each case supplies
 * Exception's message, either from a constructor parameter (often with a default) or as a fixed
 * string on a singleton object. errorCode turns any case into a stable upper-snake string, so
 * callers can branch on a code rather than on message text.
 */
package ai.melrilor.sdk.models

/**
 * Custom error types for the Melrilor SDK.
 */
sealed class MelrilorError : Exception() {
    // Authentication Errors
    data class InvalidJWT(override val message: String) : MelrilorError()
    /**
     * Being an object, every expired-token error is the same instance, so its stack trace is the
     * one captured when the object was first initialized, not at each throw.
     */
    object JWTExpired : MelrilorError() {
        /**
         * Declaring message as non-null String narrows Throwable's nullable message, so callers
         * never get null here.
         */
        override val message = "JWT token has expired"
    }
    /**
     * As a data class, equality uses only message, so two JWTDecodeFailed() values built with the
     * default are equal whatever their stack traces.
     */
    data class JWTDecodeFailed(override val message: String = "Failed to decode JWT") : MelrilorError()

    // Network Errors
    data class NetworkError(override val message: String) : MelrilorError()
    /**
     * statusCode is optional and defaults to null; errorCode gives API_ERROR whether or not a
     * status is set.
     */
    data class ApiError(override val message: String, val statusCode: Int? = null) : MelrilorError()
    data class TimeoutError(override val message: String = "Request timed out") : MelrilorError()

    // Token Management Errors
    data class TokenRefreshFailed(override val message: String) : MelrilorError()
    data class InvalidToken(override val message: String = "Invalid token") : MelrilorError()

    // Workflow Errors
    data class WorkflowFetchFailed(override val message: String = "Failed to fetch workflow") : MelrilorError()
    data class WorkflowParseError(override val message: String = "Failed to parse workflow") : MelrilorError()
    data class InvalidWorkflow(override val message: String = "Invalid workflow configuration") : MelrilorError()
    data class WorkflowNotFound(override val message: String = "Workflow not found") : MelrilorError()

    // Camera Errors
    object CameraPermissionDenied : MelrilorError() {
        override val message = "Camera permission denied"
    }
    object CameraNotAvailable : MelrilorError() {
        override val message = "Camera not available"
    }
    data class CameraError(override val message: String) : MelrilorError()

    // Image Processing Errors
    data class ImageProcessingError(override val message: String) : MelrilorError()
    data class ImageCaptureFailed(override val message: String = "Failed to capture image") : MelrilorError()

    // Verification Errors
    data class VerificationFailed(override val message: String) : MelrilorError()
    data class VerificationRejected(override val message: String = "Verification was rejected") : MelrilorError()

    // Compression Errors
    data class CompressionError(override val message: String = "Failed to compress data") : MelrilorError()
    data class DecompressionError(override val message: String = "Failed to decompress data") : MelrilorError()

    // Generic Errors
    data class UnknownError(override val message: String = "An unknown error occurred") : MelrilorError()

    /**
     * The when has no else branch, which the sealed parent allows, so adding a new case without a
     * branch here fails to compile; for example ApiError("x", 500).errorCode yields "API_ERROR".
     */
    val errorCode: String
        get() = when (this) {
            is InvalidJWT -> "INVALID_JWT"
            is JWTExpired -> "JWT_EXPIRED"
            is JWTDecodeFailed -> "JWT_DECODE_ERROR"
            is NetworkError -> "NETWORK_ERROR"
            is ApiError -> "API_ERROR"
            is TimeoutError -> "TIMEOUT_ERROR"
            is TokenRefreshFailed -> "TOKEN_REFRESH_FAILED"
            is InvalidToken -> "INVALID_TOKEN"
            is WorkflowFetchFailed -> "WORKFLOW_FETCH_FAILED"
            is WorkflowParseError -> "WORKFLOW_PARSE_ERROR"
            is InvalidWorkflow -> "INVALID_WORKFLOW"
            is WorkflowNotFound -> "WORKFLOW_NOT_FOUND"
            is CameraPermissionDenied -> "CAMERA_PERMISSION_DENIED"
            is CameraNotAvailable -> "CAMERA_NOT_AVAILABLE"
            is CameraError -> "CAMERA_ERROR"
            is ImageProcessingError -> "IMAGE_PROCESSING_ERROR"
            is ImageCaptureFailed -> "IMAGE_CAPTURE_FAILED"
            is VerificationFailed -> "VERIFICATION_FAILED"
            is VerificationRejected -> "VERIFICATION_REJECTED"
            is CompressionError -> "COMPRESSION_ERROR"
            is DecompressionError -> "DECOMPRESSION_ERROR"
            is UnknownError -> "UNKNOWN_ERROR"
        }
}
