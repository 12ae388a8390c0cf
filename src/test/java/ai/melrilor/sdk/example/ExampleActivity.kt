/*
 * An example host: takes the token its own backend issued, builds the config with
 * MelrilorSDK.Builder, shows MelrilorVerificationView, and hands the outcome back to whoever
 * started it as the activity result (status and verification id, error code, or cancelled).
 */
package ai.melrilor.sdk.example

import ai.melrilor.sdk.MelrilorSDK
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.ui.MelrilorVerificationView
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExampleActivity : ComponentActivity() {
    /** The steps the view reported, in order. */
    val steps = mutableListOf<VerificationStep>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = MelrilorSDK.Builder()
            .setToken(intent.getStringExtra(EXTRA_TOKEN).orEmpty())
            .build()
            .copy(onStepChange = { steps += it })
        setContent {
            MelrilorVerificationView(
                config = config,
                onSuccess = { result ->
                    finishWith(RESULT_OK, Intent().putExtra(EXTRA_STATUS, result.status).putExtra(EXTRA_VERIFICATION_ID, result.verificationId))
                },
                onError = { error -> finishWith(RESULT_FIRST_USER, Intent().putExtra(EXTRA_ERROR, error.errorCode)) },
                onCancel = { finishWith(RESULT_CANCELED, null) }
            )
        }
    }

    private fun finishWith(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    companion object {
        const val EXTRA_TOKEN = "token"
        const val EXTRA_STATUS = "status"
        const val EXTRA_VERIFICATION_ID = "verification_id"
        const val EXTRA_ERROR = "error"
    }
}
