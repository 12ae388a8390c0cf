/*
 * Shows the chosen business document, its name and image, before the flow moves on to the linked
 * individuals: Edit returns to the document choice, Continue goes on, Cancel ends the
 * verification.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.BusinessDocument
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
 * KYB business document review screen
 */
@Composable
fun KYBBusinessDocumentsReviewScreen(
    businessDocument: BusinessDocument,
    frontImage: Bitmap?,
    onEdit: () -> Unit,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    KYBScreen(
        title = "Review Business Document",
        subtitle = "Check that the document is complete and readable",
        customization = customization,
        sdkConfig = sdkConfig,
        onCancel = onCancel
    ) {
        KYBImage(label = businessDocument.documentName, bitmap = frontImage)
        OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
            Text("Edit")
        }
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
            Text(customization?.messages?.continueButton ?: "Continue")
        }
    }
}
