/*
 * Type of VerificationResult.documentVerification (JSON document_verification); nothing in the SDK
 * reads its contents.
 */
package ai.melrilor.sdk.models

class DocumentVerification
