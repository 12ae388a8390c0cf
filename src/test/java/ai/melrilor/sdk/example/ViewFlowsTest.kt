/*
 * Jobs 11 and 12 through the example host against the backend stand-in: a KYC result that fails
 * validation (the happy path is ExampleTest's), and a whole KYB verification.
 */
package ai.melrilor.sdk.example

import ai.melrilor.sdk.example.ExampleHost.Companion.photo
import ai.melrilor.sdk.models.VerificationStep
import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewFlowsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ExampleHost(rule)

    @After fun stop() = host.backend.stop()

    @Test fun kycResultFailingValidationListsTheFailuresAndTryAgainRestarts() {
        host.launchWorkflow("wf-kyc-demo")
        host.tap("Start")
        host.tap("National ID")
        // Retaken on the camera screen: the flat photo taken second is the one sent, and the
        // stand-in can't read an ID front without contrast.
        host.takePhoto(photo(0))
        host.tap("Retake")
        host.capture(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) })
        host.capture(photo(10))
        host.capture(photo(40))
        host.tap("Retake", 2) // the selfie's, on the review screen
        host.await("Take a Selfie")
        host.capture(photo(60))
        host.tap("Submit Verification")
        host.await("Verification Failed")
        assertTrue(host.shows("Could not read ID details") && host.shows("Please retake your ID photo"))
        assertFalse(host.shows("Face verification failed"))

        host.tap("Try again")
        host.await("Start")
        assertEquals(listOf(VerificationStep.SUCCESS, VerificationStep.LANDING), host.activity.steps.takeLast(2))
        assertFalse(host.activity.isFinishing)
        host.tap("Start")
        host.tap("Cancel") // on the document selection
        assertEquals(Activity.RESULT_CANCELED, host.outcome().first)
    }

    @Test fun kybVerificationWithCaptureUploadAndLinkedIndividualsReachesTheHost() {
        host.launchWorkflow("wf-kyb-demo")
        host.tap("GET STARTED")
        host.tap("Certificate of Incorporation")
        host.tap("Capture document")
        host.await("Capture Business Document")
        host.capture(photo(0))
        host.await("Review Business Document")
        // Replace it: edit, remove, another type, start a capture and back out, then upload.
        host.tap("Edit")
        host.tap("Remove")
        host.tap("KRA PIN Certificate")
        host.tap("Capture document")
        host.back()
        host.tap("KRA PIN Certificate")
        host.upload("Upload from device", photo(5))
        host.await("Review Business Document")
        assertTrue(host.shows("KRA PIN Certificate"))
        host.tap("Continue")

        // A first individual by camera; back from the document choice returns to the list.
        host.tap("Add individual")
        host.back()
        host.tap("Add individual")
        host.tap("National ID")
        host.await("Capture ID Front") // not taken for the business document after the back press
        host.back() // back to the individual's document choice
        host.tap("National ID")
        host.await("Capture ID Front")
        host.capture(photo(10))
        host.capture(photo(20))
        host.capture(photo(30))
        host.tap("Confirm")
        // A second by device upload; the workflow allows two.
        host.tap("Add individual")
        host.tap("International Passport")
        host.upload("Upload from Device", photo(40))
        host.await("Capture ID Back")
        host.upload("Upload from Device", photo(50))
        host.await("Take a Selfie")
        host.upload("Upload from Device", photo(60))
        host.await("Document: passport")
        host.tap("Confirm")
        host.await("(2 of 2)")
        assertFalse(host.shows("Add individual"))

        host.tap("Remove", 0)
        host.await("(1 of 2)")
        assertFalse(host.shows("ke_national_id"))
        host.tap("Edit")
        host.tap("Retake selfie")
        host.capture(photo(70))
        host.tap("Save changes")
        host.await("(1 of 2)")
        host.tap("Continue")
        host.await("Final Review")
        assertTrue(host.shows("Business document: KRA PIN Certificate") && host.shows("Individual 1: passport"))
        assertFalse(host.shows("Individual 2"))

        host.tap("Submit Verification")
        host.await("Verification Successful")
        host.tap("Done")
        val (code, data) = host.outcome()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("success", data?.getStringExtra(ExampleActivity.EXTRA_STATUS))
        assertTrue(data?.getStringExtra(ExampleActivity.EXTRA_VERIFICATION_ID)!!.startsWith("idv_"))
    }
}
