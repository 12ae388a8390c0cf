/*
 * Job 13 through the example host against the backend stand-in: token and backend failures,
 * a refused submission, camera permission denied, back presses, cancel and onStepChange.
 */
package ai.melrilor.sdk.example

import ai.melrilor.sdk.example.ExampleHost.Companion.photo
import ai.melrilor.sdk.models.VerificationStep.*
import ai.melrilor.sdk.stubs.BackendStandIn
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Base64

/**
 * Each test launches ExampleActivity through the host and reads the outcome from the activity's
 * result.
 */
@RunWith(RobolectricTestRunner::class)
class ViewErrorsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ExampleHost(rule)

    @After fun stop() = host.backend.stop()

    /**
     * Reads the error code from the result intent the activity last set; null when there is no
     * intent or no code.
     */
    private fun errorCode() = shadowOf(host.activity).resultIntent?.getStringExtra(ExampleActivity.EXTRA_ERROR)

    @Test fun tokenAndBackendFailuresEndOnTheErrorScreenAndCloseReachesTheHost() {
        // Each token fails at a different stage: decoding, expiry, and the workflow fetch.
        val cases = listOf(
            "not-a-jwt" to "JWT_DECODE_ERROR",
            host.backend.mintToken("wf-kyc-demo", expiresInSeconds = -60) to "JWT_EXPIRED",
            host.backend.mintToken("wf-unknown") to "WORKFLOW_NOT_FOUND"
        )
        for ((token, code) in cases) {
            // Launching again destroys the activity from the previous case first.
            host.launch(token)
            // The host receives the error as soon as it happens, while the error screen is still
            // showing.
            assertEquals(Activity.RESULT_FIRST_USER, host.outcome().first)
            assertEquals(code, errorCode())
            host.await("Error Details")
            assertFalse(host.shows("TRY AGAIN"))
            // The result is reset first, so the checks below show that CLOSE hands the error back
            // again.
            host.activity.setResult(Activity.RESULT_CANCELED, null)
            host.tap("CLOSE")
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(host.activity).resultCode)
            assertNotNull(errorCode())
        }
    }

    @Test fun tryAgainAfterAFailedStartFetchesTheWorkflow() {
        val backend = BackendStandIn(ServerSocket(0).use { it.localPort }).start()
        val token = backend.mintToken("wf-kyc-demo")
        backend.stop() // the backend can't be reached at the start
        host.launch(token)
        assertEquals(Activity.RESULT_FIRST_USER, host.outcome().first)
        assertEquals("NETWORK_ERROR", errorCode())
        // Restarted on the same port, so TRY AGAIN can fetch the workflow this time.
        backend.start()
        try {
            host.tap("TRY AGAIN")
            host.tap("Start")
            host.await("National ID")
        } finally {
            backend.stop()
        }
    }

    @Test fun submissionRefusedWithoutRefreshOffersTryAgainBackToLanding() {
        val token = host.backend.mintToken("wf-kyc-demo")
        host.launch(token)
        host.tap("Start")
        host.tap("National ID")
        host.capture(photo(0))
        host.capture(photo(10))
        host.capture(photo(40))
        // The backend refuses the token and its refresh token from now on.
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).asJsonObject
        host.backend.revoke(token)
        host.backend.revoke(claims["refresh_token"].asString)
        host.tap("Submit Verification")
        host.await("Authentication Error")
        host.tap("TRY AGAIN")
        host.await("Start")
        // Without a usable refresh, the flow goes from the error screen back to landing, and no
        // outcome is handed to the host.
        assertEquals(listOf(REVIEW, PROCESSING, ERROR, LANDING), host.activity.steps.takeLast(4))
        assertFalse(host.activity.isFinishing)
    }

    @Suppress("DEPRECATION") // onRequestPermissionsResult: how the system answers the request
    @Test fun deniedCameraPermissionEndsOnTheErrorScreen() {
        host.launch(host.backend.mintToken("wf-kyc-demo"), grantCamera = false)
        host.tap("Start")
        // The view asked for the camera permission only; the test answers the request as the
        // system would, with a denial.
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.await("Camera permission is required for verification")
        host.tap("CLOSE")
        // CLOSE on the permission error hands an error result to the host.
        assertEquals(Activity.RESULT_FIRST_USER, host.outcome().first)
        assertNotNull(errorCode())
    }

    @Test fun backWalksTheStepsBackToLandingThenCancels() {
        host.launchWorkflow("wf-kyc-demo")
        host.tap("Start")
        host.tap("National ID")
        host.capture(photo(0))
        host.capture(photo(10))
        host.capture(photo(40))
        host.await("Submit Verification")
        // Five presses walk back from review through the selfie, the ID back, the ID front and
        // document selection to landing.
        repeat(5) { host.back() }
        host.await("Start")
        // Every forward and backward move is reported through onStepChange, in order.
        assertEquals(
            listOf(LANDING, DOCUMENT_SELECTION, ID_FRONT, ID_BACK, SELFIE, REVIEW, SELFIE, ID_BACK, ID_FRONT, DOCUMENT_SELECTION, LANDING),
            host.activity.steps
        )
        // A back press on the landing screen cancels, and the host receives RESULT_CANCELED.
        host.back()
        assertEquals(Activity.RESULT_CANCELED, host.outcome().first)
    }
}
