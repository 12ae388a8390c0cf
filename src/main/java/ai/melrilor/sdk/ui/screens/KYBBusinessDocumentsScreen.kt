/*
 * Lets the user pick the business document type from the workflow's list, then capture the
 * document with the camera or upload it from the device's system picker, shows the chosen document
 * with a remove action, and continues once one is chosen. The file also holds the two small pieces
 * the five KYB screens share: KYBScreen, which resolves the colours (SDK config, then the
 * customization's theme and top-level values, then the model defaults) into a Material 3 colour
 * scheme and frames a screen with its title, subtitle and Cancel button, and KYBImage, which shows
 * one captured image under a label.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.BusinessDocument
import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * KYB business document screen: pick a type, capture or upload the document, remove it, continue.
 */
@Composable
fun KYBBusinessDocumentsScreen(
    businessDocumentTypes: List<DocumentTypeOption>,
    selectedDocumentInfo: BusinessDocument?,
    onDocumentTypeSelected: (DocumentTypeOption) -> Unit,
    onCaptureDocument: () -> Unit,
    onUploadDocument: (Uri) -> Unit,
    onContinue: () -> Unit,
    onRemoveDocument: () -> Unit,
    onCancel: () -> Unit,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?
) {
    // The type picked here; it starts from the document already chosen, if any, so coming back to
    // this screen shows the same type selected.
    var selectedType by remember {
        mutableStateOf(businessDocumentTypes.firstOrNull { it.documentCode == selectedDocumentInfo?.documentCode })
    }
    // The system picker; a cancelled pick returns null and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onUploadDocument)
    }

    KYBScreen(
        title = "Business Documents",
        subtitle = "Select the document type, then capture or upload the document",
        customization = customization,
        sdkConfig = sdkConfig,
        onCancel = onCancel
    ) {
        businessDocumentTypes.forEach { docType ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selectedType == docType,
                        role = Role.RadioButton,
                        onClick = {
                            selectedType = docType
                            onDocumentTypeSelected(docType)
                        }
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selectedType == docType, onClick = null)
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(docType.documentName, fontWeight = FontWeight.Medium)
                    docType.countryName?.let { Text(it, fontSize = 13.sp) }
                }
            }
        }

        // Capture and upload need a type, as the view files the document under it.
        Button(onClick = onCaptureDocument, enabled = selectedType != null, modifier = Modifier.fillMaxWidth()) {
            Text("Capture document")
        }
        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = selectedType != null, modifier = Modifier.fillMaxWidth()) {
            Text("Upload from device")
        }

        selectedDocumentInfo?.let { document ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Selected: ${document.documentName}", modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        selectedType = null
                        onRemoveDocument()
                    }) {
                        Text("Remove")
                    }
                }
            }
        }

        Button(onClick = onContinue, enabled = selectedDocumentInfo != null, modifier = Modifier.fillMaxWidth()) {
            Text(customization?.messages?.continueButton ?: "Continue")
        }
    }
}

/**
 * Frame of the KYB screens: colours from the SDK config, then the customization's theme and
 * top-level values, then the model defaults, set as the Material 3 colour scheme; a scrolling
 * column with the title, the subtitle, the screen's content and a Cancel button calling onCancel.
 */
@Composable
internal fun KYBScreen(
    title: String,
    subtitle: String,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val defaults = MelrilorCustomization()
    val theme = customization?.theme
    val primary = parseColor(sdkConfig?.primaryColor ?: theme?.primaryColor ?: customization?.primaryColor, defaults.primaryColor)
    val buttonText = parseColor(sdkConfig?.buttonTextColor ?: theme?.buttonTextColor ?: customization?.buttonTextColor, defaults.buttonTextColor)
    val text = parseColor(sdkConfig?.textColor ?: theme?.textColor ?: customization?.textColor, defaults.textColor)
    val background = parseColor(sdkConfig?.backgroundColor ?: theme?.backgroundColor ?: customization?.backgroundColor, defaults.backgroundColor)

    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary,
            onPrimary = buttonText,
            background = background,
            onBackground = text,
            surface = background,
            onSurface = text
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = background, contentColor = text) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, fontSize = 15.sp, color = text.copy(alpha = 0.7f))
                content()
                TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancel")
                }
            }
        }
    }
}

/**
 * One captured image under its label, or "Not captured" when there is none.
 */
@Composable
internal fun KYBImage(label: String, bitmap: Bitmap?) {
    Text(label, fontWeight = FontWeight.SemiBold)
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = label,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Text("Not captured", fontSize = 13.sp)
    }
}

/**
 * Parses a hex colour; a value parseColor rejects gives the fallback, as in LandingScreen.
 */
internal fun parseColor(value: String?, fallback: String): Color = try {
    Color(android.graphics.Color.parseColor(value ?: fallback))
} catch (e: Exception) {
    Color(android.graphics.Color.parseColor(fallback))
}
