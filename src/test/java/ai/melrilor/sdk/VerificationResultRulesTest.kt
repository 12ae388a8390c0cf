/*
 * Checks how a backend reply, parsed by Gson into VerificationResultWrapper, is validated and
 * turned into a VerificationResult. validateComprehensively reports failure codes in a fixed
 * order, and toVerificationResult folds them into the status and the validation failures. The
 * derived flags and the error description of VerificationResult are covered, along with the error
 * codes of MelrilorError. Every reply is a JSON literal, so no SDK instance or backend is
 * involved.
 */
package ai.melrilor.sdk

import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.ValidationMessages
import ai.melrilor.sdk.models.VerificationDataEntry
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.VerificationResultWrapper
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: result rules, on replies as the backend writes them. */
@RunWith(RobolectricTestRunner::class)
class VerificationResultRulesTest {
    /**
     * Parses a JSON literal into the reply shape; keys that are absent from the literal test what
     * the rules do with missing data.
     */
    private fun reply(json: String) = Gson().fromJson(json, VerificationResultWrapper::class.java)

    /**
     * Codes are kept in reported order, and the assertions compare whole lists, so order matters.
     */
    private fun VerificationResultWrapper.codes() = validateComprehensively().failures.map { it.code }

    @Test fun turnsAPassingReplyIntoAResult() {
        // The reply's fields sit nested in data[0].extracted_data, with personal details under
        // combined.
        val result = reply("""{"status":"success","idv_unique_id":"idv_1","data":[{"extracted_data":{"status":"success",
            "combined":{"full_name":"Jane Doe","national_id_number":"123","date_of_birth":"1990-01-01"},"mrz_raw":"I<KEN123",
            "photo_comparison":{"match":true,"confidence":0.9},"liveness_detection":{"liveness":true,"liveness_confidence":0.8},
            "selfie_url":"s.jpg"}}]}""").toVerificationResult()
        // idv_unique_id becomes verificationId, and national_id_number becomes nationalId.
        assertEquals(listOf("idv_1", "success", "Jane Doe", "123", "1990-01-01", "s.jpg"), listOf(result.verificationId, result.status,
            result.extractedData?.fullName, result.extractedData?.nationalId, result.extractedData?.dob, result.selfieUrl))
        assertEquals(true, result.photoComparison?.match)
        assertEquals(0.8, result.liveness!!.confidence, 0.0)
        assertTrue(result.rawData is VerificationDataEntry)
        assertTrue(result.isSuccess && result.isValidationPassed && !result.isError)
    }

    @Test fun validatesFaceMatchMrzAndLiveness() {
        // An empty reply fails the face and OCR checks; liveness is only reported when a liveness
        // block is present.
        assertEquals(listOf("face_match_failed", "ocr_extraction_incomplete"), reply("{}").codes())
        val anomaly = """"liveness_detection":{"liveness_confidence":1.0}"""
        // A liveness block with confidence 1.0 and no liveness flag adds
        // liveness_anomaly_detected.
        assertEquals(listOf("face_match_failed", "ocr_extraction_incomplete", "liveness_anomaly_detected"), reply("{$anomaly}").codes())
        // An "accept" decision clears every failure, even with the anomaly present.
        assertEquals(emptyList<String>(), reply("""{$anomaly,"verification_decision":"accept"}""").codes())
        assertTrue(reply("""{$anomaly,"verification_decision":"accept"}""").validateComprehensively().passed)
        // A match anywhere clears the face and liveness checks; the MRZ may come parsed, but blank is missing.
        assertEquals(emptyList<String>(), reply("""{$anomaly,"photo_comparison":{"match":true},"mrz_parsed":{"raw":"P<X"}}""").codes())
        // A blank mrz_raw counts as missing, while a match found in a data entry still clears the
        // face check.
        assertEquals(listOf("ocr_extraction_incomplete"),
            reply("""{"mrz_raw":"  ","data":[{"extracted_data":{"photo_comparison":{"match":true}}}]}""").codes())
    }

    @Test fun aFailingReplyGivesAFailedResultWithMessages() {
        // An error field overrides the "success" status. With an MRZ present, only the face check
        // fails, so exactly one failure is expected.
        val result = reply("""{"status":"success","error":"e","mrz_raw":"I<X"}""").toVerificationResult()
        assertEquals("failed", result.status)
        assertFalse(result.isValidationPassed)
        assertEquals("Face verification failed", result.validationFailures.single().title)
        assertEquals("e", result.errorDescription)
        assertTrue(result.validationResult!!.hasFailure("face_match_failed"))

        assertEquals("Could not read ID details", ValidationMessages.getFailure("ocr_extraction_incomplete").title)
        assertEquals("Liveness check failed", ValidationMessages.getFailure("liveness_anomaly_detected").title)
        // The lookup does not match the uppercase code; it returns a generic title and keeps the
        // code as it was given.
        val other = ValidationMessages.getFailure("FACE_MATCH_FAILED")
        assertEquals(listOf("FACE_MATCH_FAILED", "Verification issue"), listOf(other.code, other.title))
    }

    @Test fun resultFlagsErrorDescriptionAndErrorCodes() {
        val plain = VerificationResult(status = "pending")
        // "pending" is neither success nor error, and no failures means validation passed.
        assertFalse(plain.isSuccess || plain.isError)
        assertTrue(plain.isValidationPassed && plain.validationFailures.isEmpty())
        assertNull(plain.errorDescription)
        // An error code alone marks the result as an error but yields no description.
        val coded = VerificationResult(errorCode = "E1")
        assertTrue(coded.isError)
        assertNull(coded.errorDescription)
        // "fail" gets the default text. With "failed" the errorMessage is used, and an error field
        // takes precedence over errorMessage.
        assertEquals("Verification failed", VerificationResult(status = "fail").errorDescription)
        assertEquals("m", VerificationResult(status = "failed", errorMessage = "m").errorDescription)
        assertEquals("e", VerificationResult(error = "e", errorMessage = "m").errorDescription)

        // Each error type carries a fixed uppercase code.
        assertEquals(listOf("JWT_EXPIRED", "API_ERROR", "TOKEN_REFRESH_FAILED", "CAMERA_PERMISSION_DENIED", "VERIFICATION_FAILED"),
            listOf(MelrilorError.JWTExpired, MelrilorError.ApiError("x", 500), MelrilorError.TokenRefreshFailed("x"),
                MelrilorError.CameraPermissionDenied, MelrilorError.VerificationFailed("x")).map { it.errorCode })
    }
}
