/*
 * Turns a validation failure code into a ValidationFailure with a fixed title, description and
 * suggested action for display.
 */
package ai.melrilor.sdk.models

object ValidationMessages {
    /**
     * The given code is always copied into the result unchanged, so callers can still branch on it
     * even when the text is generic.
     */
    fun getFailure(code: String): ValidationFailure {
        // Matching is exact and case-sensitive, so any unknown, empty or differently cased code
        // falls through to the generic retry message.
        return when(code) {
            "face_match_failed" -> ValidationFailure(
                code,
                "Face verification failed",
                "We couldn't match your selfie to the photo on your ID",
                "Please retake your selfie ensuring your face is clearly visible and well-lit"
            )
            "liveness_anomaly_detected" -> ValidationFailure(
                code,
                "Liveness check failed",
                "We couldn't confirm a live person in the selfie",
                "Please retake your selfie showing your live face directly to the camera"
            )
            "ocr_extraction_incomplete" -> ValidationFailure(
                code,
                "Could not read ID details",
                "Some required information could not be extracted from your ID",
                "Please retake your ID photo ensuring all text is clear, in focus, and within the frame"
            )
            else -> ValidationFailure(
                code,
                "Verification issue",
                "There was an issue with your verification",
                "Please try again"
            )
        }
    }
}
