/*
 * Runs ExampleActivity against the backend stand-in and plays the user's and the device's part:
 * taps by visible text, answers the camera app's and the file picker's requests with images it
 * drew, and reads back what reached the host.
 */
package ai.melrilor.sdk.example

import ai.melrilor.sdk.stubs.BackendStandIn
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

class ExampleHost(private val rule: ComposeTestRule) {
    val backend = BackendStandIn().start()
    lateinit var activity: ExampleActivity
    private var controller: ActivityController<ExampleActivity>? = null

    /** Starts the host with the token; a host started before is destroyed first. */
    fun launch(token: String, grantCamera: Boolean = true): ExampleActivity {
        controller?.pause()?.stop()?.destroy()
        val app = RuntimeEnvironment.getApplication()
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_TOKEN, token)
        controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        activity = controller!!.get()
        return activity
    }

    fun launchWorkflow(workflowId: String) = launch(backend.mintToken(workflowId))

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the view shows the text (the backend answers on another thread). */
    fun await(text: String) {
        rule.waitUntil(15_000) { shows(text) }
    }

    fun tap(text: String, index: Int = 0) {
        await(text)
        rule.onAllNodesWithText(text)[index].apply {
            try { performScrollTo() } catch (e: AssertionError) { /* not in a scrolling column */ }
            performSemanticsAction(SemanticsActions.OnClick)
        }
        rule.waitForIdle()
    }

    /** Taps "Take photo" and answers the camera app's request with the bitmap. */
    fun takePhoto(bitmap: Bitmap) {
        tap("Take photo")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        rule.waitForIdle()
    }

    fun capture(bitmap: Bitmap) {
        takePhoto(bitmap)
        tap("Use photo")
    }

    /** Taps the upload button and answers the system picker with a JPEG file of the bitmap. */
    fun upload(button: String, bitmap: Bitmap) {
        tap(button)
        val file = File.createTempFile("upload", ".jpg", activity.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /** The system back button. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    /** Waits until the view hands an outcome back; returns the result code and its data. */
    fun outcome(): Pair<Int, Intent?> {
        rule.waitUntil(15_000) { activity.isFinishing }
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    companion object {
        /** A photo with stripes, so it has contrast; shade tells one photo from another. */
        fun photo(shade: Int = 0, width: Int = 320, height: Int = 200): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until width) for (y in 0 until height) {
                    setPixel(x, y, if ((x / 20 + y / 20) % 2 == 0) 0xFF000000.toInt() + shade * 0x10101 else 0xFFFFFFFF.toInt())
                }
            }
    }
}
