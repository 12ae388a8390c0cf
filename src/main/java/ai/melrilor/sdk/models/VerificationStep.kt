/*
 * Lists the stages of the verification flow, covering identity capture, business (KYB) document
 * and individual steps, processing, and outcome states.
 */
package ai.melrilor.sdk.models

enum class VerificationStep {
    LANDING,
    DOCUMENT_SELECTION,
    INSTRUCTIONS,
    CAPTURE_METHOD,
    PERMISSIONS,
    ID_FRONT,
    ID_BACK,
    SELFIE,
    REVIEW,
    KYB_BUSINESS_DOCUMENTS,
    KYB_BUSINESS_DOCUMENTS_REVIEW,
    KYB_LINKED_INDIVIDUALS,
    KYB_INDIVIDUAL_DOCUMENTS,
    KYB_INDIVIDUAL_REVIEW,
    KYB_FINAL_REVIEW,
    PROCESSING,
    SUCCESS,
    ERROR,
    COMPLETE
}
