/*
 * Lists the linked individuals (directors, shareholders) added so far, each with its document type
 * and Edit and Remove actions, offers Add individual while the list is under the workflow's
 * maximum, and continues to the final review.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.LinkedIndividual
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * KYB linked individuals screen
 */
@Composable
fun KYBLinkedIndividualsScreen(
    linkedIndividuals: List<LinkedIndividual>,
    maxLinkedIndividuals: Int,
    onAddIndividual: () -> Unit,
    onRemoveIndividual: (LinkedIndividual) -> Unit,
    onEditIndividual: (LinkedIndividual) -> Unit,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    // The subtitle shows the count against the maximum, e.g. "2 of 5". The list itself is not
    // capped here, so a list at or over the maximum is still shown in full.
    KYBScreen(
        title = "Linked Individuals",
        subtitle = "Add the directors and shareholders to verify (${linkedIndividuals.size} of $maxLinkedIndividuals)",
        customization = customization,
        sdkConfig = sdkConfig,
        onCancel = onCancel
    ) {
        // Individuals are labelled by list position starting at 1, so removing the first turns
        // "Individual 2" into "Individual 1". Edit and Remove hand back the list element itself,
        // and the caller decides how to match it.
        linkedIndividuals.forEachIndexed { index, individual ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Individual ${index + 1}", fontWeight = FontWeight.SemiBold)
                        Text(individual.documentType, fontSize = 13.sp)
                    }
                    TextButton(onClick = { onEditIndividual(individual) }) {
                        Text("Edit")
                    }
                    TextButton(onClick = { onRemoveIndividual(individual) }) {
                        Text("Remove")
                    }
                }
            }
        }

        // Add is hidden, not disabled, once the count reaches the maximum. With a maximum of 3 it
        // shows for 0, 1 and 2 individuals and disappears at 3. A maximum of 0 or less never shows
        // it.
        if (linkedIndividuals.size < maxLinkedIndividuals) {
            OutlinedButton(onClick = onAddIndividual, modifier = Modifier.fillMaxWidth()) {
                Text("Add individual")
            }
        }
        // Continue has no enabled condition, so it calls onContinue even when no individual has
        // been added.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
            Text(customization?.messages?.continueButton ?: "Continue")
        }
    }
}
