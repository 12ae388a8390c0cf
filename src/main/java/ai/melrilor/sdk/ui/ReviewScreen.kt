/*
 * Shows the captured KYC images before submission: ID front, ID back and, when one was taken, the
 * selfie, each with a retake button that hands its capture step to onRetry. Submit and cancel sit
 * below. Texts come from the messages customization (or its defaults) and the button color from
 * the SDK config, then the customization, then the default.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.MessagesCustomization
import ai.melrilor.sdk.models.SdkConfig
import ai.melrilor.sdk.ui.screens.parseColor
import ai.melrilor.sdk.models.VerificationStep
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Review screen for the captured ID and selfie images.
 */
@Composable
fun ReviewScreen(
    idFrontImage: Bitmap?,
    idBackImage: Bitmap?,
    selfieImage: Bitmap?,
    onSubmit: () -> Unit,
    onRetry: (VerificationStep) -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    // If customization or its messages is null, a MessagesCustomization built with its own default
    // values is used instead, so every text lookup below reads from a non-null object.
    val messages = customization?.messages ?: MessagesCustomization()
    // The first non-null of the three color strings wins and goes to parseColor together with
    // "#00b8ff"; for example, with no sdkConfig, a theme primaryColor of "#112233" is used even
    // when the top-level customization primaryColor is also set.
    val primaryColor = parseColor(sdkConfig?.primaryColor ?: customization?.theme?.primaryColor ?: customization?.primaryColor, "#00b8ff")

    // verticalScroll comes before padding, so the 24.dp inset scrolls along with the content;
    // scrolling matters because up to three 180.dp images plus the buttons can run past the screen
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(text = messages.reviewTitle, color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = messages.reviewSubtitle, color = Color.Gray, fontSize = 15.sp, textAlign = TextAlign.Center)

        // The ID front and back entries are drawn even when their bitmap is null, leaving just the
        // label and the retake button; each lambda fixes the step that onRetry receives.
        ReviewImage("ID Front", idFrontImage, messages.retakeButton, primaryColor) { onRetry(VerificationStep.ID_FRONT) }
        ReviewImage("ID Back", idBackImage, messages.retakeButton, primaryColor) { onRetry(VerificationStep.ID_BACK) }
        // Unlike the ID entries, a missing selfie removes its whole entry, so no selfie retake
        // button appears when none was taken.
        if (selfieImage != null) {
            ReviewImage("Selfie", selfieImage, messages.retakeButton, primaryColor) { onRetry(VerificationStep.SELFIE) }
        }

        // onSubmit is passed on unchanged; this screen makes no check of which images are present
        // before it runs.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryColor, contentColor = Color.White)
        ) {
            Text(text = messages.submitButton, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // The Cancel label is fixed text, not taken from messages like the title, subtitle and
        // submit texts.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text(text = "Cancel", color = Color.Gray, fontSize = 16.sp)
        }
    }
}

/**
 * One labelled image (nothing is drawn for a missing one) with its retake button.
 */
@Composable
private fun ReviewImage(
    label: String,
    image: Bitmap?,
    retakeText: String,
    primaryColor: Color,
    onRetake: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = label, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // With no image the entry shrinks to its label and button; with one, the fixed 180.dp
        // height and ContentScale.Fit keep the whole picture visible at its own aspect ratio.
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = label,
                modifier = Modifier.fillMaxWidth().height(180.dp),
                contentScale = ContentScale.Fit
            )
        }
        // Arrangement.End pushes the single retake button to the right edge of the full-width row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            OutlinedButton(onClick = onRetake, shape = RoundedCornerShape(12.dp)) {
                // Only the text takes the primary color; no border or container color is passed,
                // so those stay at OutlinedButton's defaults.
                Text(text = retakeText, color = primaryColor)
            }
        }
    }
}
