/*
 * Type of VerificationResult.faceMatch (JSON face_match); nothing in the SDK reads its contents.
 */
package ai.melrilor.sdk.models

class FaceMatchResult
