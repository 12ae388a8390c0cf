/*
 * Job 14: the landing and error screens and the two progress indicators on their own, each set
 * into a bare ComponentActivity.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.MelrilorConfig
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.SdkConfig
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.models.Workflow
import ai.melrilor.sdk.ui.components.CompactProgressIndicator
import ai.melrilor.sdk.ui.components.ProgressIndicator
import ai.melrilor.sdk.ui.screens.ErrorScreen
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Screens are rendered into their own activity rather than through the SDK's flow, so each test
 * drives a composable's parameters through state it owns.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The empty rule sets no content itself; show supplies the activity, and the rule supplies
     * finders and idle waits.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each show call replaces this, and dots reads its content view to get pixels.
     */
    private lateinit var activity: ComponentActivity

    private fun show(content: @Composable () -> Unit) {
        // setup() takes the activity through create, start and resume, so the content set next is
        // composed and laid out.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        rule.waitForIdle()
    }

    /**
     * Returns true only when every text has at least one node; fetching all nodes avoids the
     * failure a single-node finder raises on zero or several matches.
     */
    private fun shows(vararg texts: String) = texts.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        rule.onNodeWithText(text).apply {
            // performScrollTo throws AssertionError for a node with no scrollable parent; that is
            // ignored and the click still goes ahead.
            try { performScrollTo() } catch (e: AssertionError) { /* not in a scrolling column */ }
            // The semantic click runs the node's onClick handler without injecting a touch.
            performSemanticsAction(SemanticsActions.OnClick)
        }
        rule.waitForIdle()
    }

    @Test fun landingBrandingTakesTheWorkflowConfigThenTheCustomizationThenDefaults() {
        // A single composition switches between three LandingScreen calls as source changes, so
        // each branding source is checked after a recomposition.
        var source by mutableStateOf(0)
        var started = 0
        show {
            when (source) {
                0 -> LandingScreen(
                    config = MelrilorConfig("t", customization = MelrilorCustomization(
                        title = "Host title", tagline = "Host tagline", getStartedButtonText = "Go", logoUrl = "file:///none/logo.png"
                    )),
                    sdkConfig = SdkConfig(title = "Workflow title"),
                    workflow = Workflow(workflowType = "KYB"),
                    onStart = { started++ },
                    onCancel = {}
                )
                1 -> LandingScreen(
                    config = MelrilorConfig("t", customization = MelrilorCustomization(landingTitle = "Old title", landingSubtitle = "Old tagline")),
                    onStart = {}, onCancel = {}
                )
                else -> LandingScreen(config = MelrilorConfig("t"), onStart = {}, onCancel = {})
            }
        }
        // The SdkConfig title beats the host's title, while the tagline and button text come from
        // the host's customization. The KYB workflow shows Business Documents Upload.
        assertTrue(shows("Workflow title", "Host tagline", "Go", "Business Documents Upload"))
        // With the KYB workflow, the host title and the COMPANY and ID Document labels are absent.
        assertTrue(!shows("Host title") && !shows("COMPANY") && !shows("ID Document"))
        // The logo node exists even though its URL names no real file.
        rule.onNodeWithContentDescription("Logo").assertExists()
        click("Go")
        assertEquals(1, started)

        source = 1
        rule.waitForIdle()
        // landingTitle and landingSubtitle fill in when title and tagline are unset, and without
        // the KYB workflow the COMPANY and ID Document labels appear.
        assertTrue(shows("Old title", "Old tagline", "Get Started", "COMPANY", "ID Document"))

        source = 2
        rule.waitForIdle()
        // With no customization and no SdkConfig, built-in defaults show, with the button text in
        // capitals.
        assertTrue(shows("Your Company Name", "Tagline to be placed here!", "GET STARTED"))
    }

    @Test fun errorScreenOffersTryAgainOnlyForRetryableErrorsWithARetry() {
        var error by mutableStateOf<MelrilorError>(MelrilorError.NetworkError("socket closed"))
        var retry by mutableStateOf(true)
        val calls = mutableListOf<String>()
        show {
            ErrorScreen(
                error = error,
                customization = null,
                onRetry = if (retry) ({ calls += "retry" }) else null,
                onClose = { calls += "close" }
            )
        }
        assertTrue(shows("Connection Error", "socket closed"))
        // The recorded order shows that each button ran its own callback once, retry before close.
        click("TRY AGAIN")
        click("CLOSE")
        assertEquals(listOf("retry", "close"), calls)

        retry = false
        rule.waitForIdle()
        // With onRetry null, only CLOSE remains.
        assertTrue(shows("CLOSE") && !shows("TRY AGAIN"))

        retry = true
        // A retry callback is supplied again, yet a camera permission denial still shows no TRY
        // AGAIN.
        error = MelrilorError.CameraPermissionDenied
        rule.waitForIdle()
        assertTrue(shows("Camera Access Denied", "CLOSE") && !shows("TRY AGAIN"))
    }

    /** The dots along the node's middle row: 'p' primary, 'g' grey, upper case for the larger (active) one. */
    private fun dots(tag: String): String {
        // The compose view is the first child of the content frame, and its pixel grid is the root
        // that boundsInRoot refers to.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val bounds = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot
        val runs = mutableListOf<Pair<Char, Int>>()
        var last = ' '
        // One row at the node's vertical centre is scanned left to right, so the dots come out in
        // screen order.
        for (x in bounds.left.toInt() until bounds.right.toInt()) {
            val c = Color(image.getPixel(x, bounds.center.y.toInt()))
            val kind = when {
                c.red > 0.9f && c.green < 0.2f && c.blue < 0.2f -> 'p'
                // A grey pixel must be opaque, with equal red and green and red between 0.7 and
                // 0.85, which leaves out a white background at 1.0.
                c.alpha > 0.9f && c.red in 0.7f..0.85f && c.red == c.green -> 'g'
                else -> ' '
            }
            // Adjacent pixels of one kind extend the last run; last is updated on every pixel, so
            // a background gap between same-coloured dots starts a new run.
            if (kind != ' ' && kind == last) runs[runs.lastIndex] = kind to runs.last().second + 1
            else if (kind != ' ') runs += kind to 1
            last = kind
        }
        // The widest run is capitalised only when widths differ, so equal dots such as gggg get no
        // capital, while dots tied for widest all do.
        val widest = runs.maxOfOrNull { it.second } ?: 0
        val narrowest = runs.minOfOrNull { it.second } ?: 0
        return runs.joinToString("") { (kind, width) -> if (width == widest && widest > narrowest) kind.uppercase() else "$kind" }
    }

    /**
     * Native graphics mode makes view.draw in dots produce real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun progressIndicatorsMarkDoneActiveAndPendingSteps() {
        var step by mutableStateOf(VerificationStep.SELFIE)
        var selfie by mutableStateOf(true)
        show {
            Column {
                Box(Modifier.testTag("full")) { ProgressIndicator(currentStep = step, requiresSelfie = selfie, primaryColor = Color.Red) }
                Box(Modifier.testTag("compact")) { CompactProgressIndicator(currentStepIndex = 1, totalSteps = 3, primaryColor = Color.Red) }
            }
        }
        // At SELFIE with a selfie required, two dots are done, the third is active and one is
        // pending. The compact indicator at index 1 of 3 gives the same pattern without the fourth
        // dot.
        assertEquals("ppPg", dots("full"))
        assertEquals("pPg", dots("compact"))

        step = VerificationStep.REVIEW
        selfie = false
        rule.waitForIdle()
        // Without a selfie three dots remain, and at REVIEW the last of them is active.
        assertEquals("ppP", dots("full"))

        step = VerificationStep.PERMISSIONS
        selfie = true
        rule.waitForIdle()
        // At PERMISSIONS no dot is done or active, so all four are equal greys.
        assertEquals("gggg", dots("full"))

        step = VerificationStep.LANDING
        rule.waitForIdle()
        // At LANDING the indicator takes up no height.
        assertEquals(0, rule.onNodeWithTag("full").fetchSemanticsNode().size.height)
    }
}
