/*
 * Shows one linked individual's document type and the three captured images (ID front, ID back,
 * selfie), each with its own retake, and confirms the individual once all three are there. When an
 * existing individual is being edited, the confirm button reads Save changes.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * KYB linked individual review screen
 */
@Composable
fun KYBIndividualReviewScreen(
    documentName: String,
    idFrontImage: Bitmap?,
    idBackImage: Bitmap?,
    selfieImage: Bitmap?,
    onRetakeIdFront: () -> Unit,
    onRetakeIdBack: () -> Unit,
    onRetakeSelfie: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?,
    isEditing: Boolean
) {
    val messages = customization?.messages
    val retake = messages?.retakeButton ?: "Retake"

    KYBScreen(
        title = messages?.reviewTitle ?: "Review Your Images",
        subtitle = messages?.reviewSubtitle ?: "Please review the captured images before submitting",
        customization = customization,
        sdkConfig = sdkConfig,
        onCancel = onCancel
    ) {
        Text("Document: $documentName")

        KYBImage(label = "ID front", bitmap = idFrontImage)
        OutlinedButton(onClick = onRetakeIdFront, modifier = Modifier.fillMaxWidth()) {
            Text("$retake ID front")
        }
        KYBImage(label = "ID back", bitmap = idBackImage)
        OutlinedButton(onClick = onRetakeIdBack, modifier = Modifier.fillMaxWidth()) {
            Text("$retake ID back")
        }
        KYBImage(label = "Selfie", bitmap = selfieImage)
        OutlinedButton(onClick = onRetakeSelfie, modifier = Modifier.fillMaxWidth()) {
            Text("$retake selfie")
        }

        // The individual is saved with all three images, so confirm waits for them.
        Button(
            onClick = onConfirm,
            enabled = idFrontImage != null && idBackImage != null && selfieImage != null,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (isEditing) "Save changes" else "Confirm")
        }
    }
}
