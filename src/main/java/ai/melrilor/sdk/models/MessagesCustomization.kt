package ai.melrilor.sdk.models

/**
 * Messages Customization
 */
data class MessagesCustomization(
    val idFrontTitle: String = "Capture ID Front",
    val idFrontSubtitle: String = "Position your ID within the frame",
    val idBackTitle: String = "Capture ID Back",
    val idBackSubtitle: String = "Position the back of your ID within the frame",
    val selfieTitle: String = "Take a Selfie",
    val selfieSubtitle: String = "Position your face within the oval",
    val reviewTitle: String = "Review Your Images",
    val reviewSubtitle: String = "Please review the captured images before submitting",
    val startVerificationButton: String = "Start Verification",
    val retakeButton: String = "Retake",
    val continueButton: String = "Continue",
    val submitButton: String = "Submit Verification"
)
