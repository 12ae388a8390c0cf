/*
 * Lists the document types a user can verify with, each as a card showing its name and, when
 * given, its country; tapping a card hands that option to onSelect. A cancel button sits below
 * the list. The accent color comes from the SDK config, then the customization, then the default.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Document type selection screen
 */
@Composable
fun DocumentTypeSelectionScreen(
    documentTypes: List<DocumentTypeOption>,
    onSelect: (DocumentTypeOption) -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    // The first non-null string wins, e.g. a null sdkConfig and a theme primaryColor of "#112233"
    // give "#112233"; the parsed color is used at full strength for card titles and at 8% alpha
    // for card backgrounds.
    val primaryColor = parseColor(sdkConfig?.primaryColor ?: customization?.theme?.primaryColor ?: customization?.primaryColor, "#00b8ff")

    // Scroll is applied before padding, so a long list and its 24.dp inset scroll together and
    // Cancel stays reachable at the end.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Title and subtitle are fixed strings; nothing here reads the messages customization.
        Text(text = "Select Document Type", color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = "Choose the document you want to verify with", color = Color.Gray, fontSize = 15.sp, textAlign = TextAlign.Center)

        // Cards follow the list's order with no filtering or de-duplication, so duplicates appear
        // twice and options with isSupported false are still shown and tappable; an empty list
        // leaves only the headings and Cancel.
        documentTypes.forEach { docType ->
            Card(
                onClick = { onSelect(docType) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = primaryColor.copy(alpha = 0.08f))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // documentName defaults to an empty string, so an option parsed without a name
                    // gives a card with a blank title line.
                    Text(text = docType.documentName, color = primaryColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // A null countryName drops the second line; countryCode is not shown anywhere
                    // on the card.
                    docType.countryName?.let { country ->
                        Text(text = country, color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
        }

        // Cancel sits after the last card, so with many options the user scrolls to reach it.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text(text = "Cancel", color = Color.Gray, fontSize = 16.sp)
        }
    }
}
