/*
 * The example in its host: a whole KYC verification through ExampleActivity against the backend
 * stand-in, printing what the view showed and what came back to the host.
 */
package ai.melrilor.sdk.example

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the whole example in the JVM. The empty compose rule only finds and taps nodes,
 * because ExampleHost creates the activity itself.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ExampleHost(rule)

    @After fun stop() = host.backend.stop()

    @Test fun kycVerificationReachesTheHost() {
        host.launchWorkflow("wf-kyc-demo")
        host.tap("Start")
        host.tap("National ID")
        // The three captures are the ID front, the ID back and the selfie, each given its own
        // shade.
        host.capture(ExampleHost.photo(0))
        host.capture(ExampleHost.photo(10))
        host.capture(ExampleHost.photo(40))
        host.tap("Submit Verification")
        host.await("Verification Successful")
        println("The view showed: Verification Successful; steps: ${host.activity.steps}")
        host.tap("Done")
        // Blocks until the activity is finishing, then reads the result code and intent that the
        // host activity set.
        val (code, data) = host.outcome()
        println("Back in the host: result code $code, status ${data?.getStringExtra(ExampleActivity.EXTRA_STATUS)}, " +
            "verification id ${data?.getStringExtra(ExampleActivity.EXTRA_VERIFICATION_ID)}")
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("success", data?.getStringExtra(ExampleActivity.EXTRA_STATUS))
        assertTrue(data?.getStringExtra(ExampleActivity.EXTRA_VERIFICATION_ID)!!.startsWith("idv_"))
    }
}
