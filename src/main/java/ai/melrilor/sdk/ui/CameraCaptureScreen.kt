/*
 * Captures one photo (ID front, ID back or selfie) by asking the device's camera app for a preview
 * bitmap, then lets the user retake it or hand it to onCapture. The photo is held in one
 * MutableState that ClearCapturedBitmap (retake) and CaptureConfirmAction (use the photo) act on.
 * When an upload handler is given and showUploadButton is set, UploadFromDeviceAction opens the
 * system picker for an image and the picked Uri goes to onUploadDocument. The button color comes
 * from the camera customization, then the SDK config and theme, then the default.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.MelrilorSDK
import ai.melrilor.sdk.models.CaptureMode
import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.SdkConfig
import ai.melrilor.sdk.ui.screens.parseColor
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val TAG = "CameraCaptureScreen"

/**
 * Camera capture screen: take a photo with the camera app, then retake it or use it.
 */
@Composable
fun CameraCaptureScreen(
    title: String,
    instructions: String,
    mode: CaptureMode,
    onCapture: (Bitmap) -> Unit,
    onCancel: () -> Unit,
    sdk: MelrilorSDK.SDKInstance,
    customization: MelrilorCustomization?,
    sdkConfig: SdkConfig?,
    showUploadButton: Boolean,
    onUploadDocument: ((Uri) -> Unit)?
) {
    val buttonColor = parseColor(
        customization?.camera?.captureButtonColor
            ?: sdkConfig?.primaryColor
            ?: customization?.theme?.primaryColor
            ?: customization?.primaryColor,
        "#00b8ff"
    )

    // The photo returned by the camera app; null until one is taken and again after a retake.
    val capturedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        // A null bitmap means the camera app was closed without a photo; the screen stays as it was.
        Log.d(TAG, "Camera returned ${if (bitmap != null) "a photo" else "no photo"} for $mode")
        if (bitmap != null) capturedBitmap.value = bitmap
    }
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onUploadDocument?.invoke(uri)
    }
    val photo = capturedBitmap.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = title, color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = instructions, color = Color.Gray, fontSize = 15.sp, textAlign = TextAlign.Center)

        // The photo once taken, otherwise an empty frame in the button color.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(buttonColor.copy(alpha = 0.08f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (photo != null) {
                Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = "Captured photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        if (photo == null) {
            Button(
                onClick = { cameraLauncher.launch(null) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonColor, contentColor = Color.White)
            ) {
                Text(text = "Take photo", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            if (showUploadButton && onUploadDocument != null) {
                OutlinedButton(
                    onClick = UploadFromDeviceAction(filePickerLauncher),
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    UploadButtonContent(primaryColor = buttonColor)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = ClearCapturedBitmap(capturedBitmap),
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    RetakeButtonContent(primaryColor = buttonColor)
                }
                Button(
                    onClick = CaptureConfirmAction(capturedBitmap, onCapture),
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonColor, contentColor = Color.White)
                ) {
                    Text(text = "Use photo", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text(text = "Cancel", color = Color.Gray, fontSize = 16.sp)
        }
    }
}
