/*
 * Sums up a KYB verification before it is sent: the business document with its image and the
 * linked individuals with their document types, each part with an edit action that returns to its
 * step, and the submit button.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.BusinessDocument
import ai.melrilor.sdk.models.LinkedIndividual
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * KYB final review screen
 */
@Composable
fun KYBFinalReviewScreen(
    businessDocument: BusinessDocument,
    businessDocumentImage: Bitmap?,
    linkedIndividuals: List<LinkedIndividual>,
    onEditBusinessDocument: () -> Unit,
    onEditLinkedIndividuals: () -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    KYBScreen(
        title = "Final Review",
        subtitle = "Check the business document and linked individuals before submitting",
        customization = customization,
        sdkConfig = sdkConfig,
        onCancel = onCancel
    ) {
        KYBImage(label = "Business document: ${businessDocument.documentName}", bitmap = businessDocumentImage)
        OutlinedButton(onClick = onEditBusinessDocument, modifier = Modifier.fillMaxWidth()) {
            Text("Edit business document")
        }

        Text("Linked individuals (${linkedIndividuals.size})", fontWeight = FontWeight.SemiBold)
        linkedIndividuals.forEachIndexed { index, individual ->
            Text("Individual ${index + 1}: ${individual.documentType}")
        }
        OutlinedButton(onClick = onEditLinkedIndividuals, modifier = Modifier.fillMaxWidth()) {
            Text("Edit linked individuals")
        }

        Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) {
            Text(customization?.messages?.submitButton ?: "Submit Verification")
        }
    }
}
