/*
 * Opens the launcher's file picker when invoked, after logging the click under the
 * CameraCaptureScreen tag.
 */
package ai.melrilor.sdk.ui

import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher

internal class UploadFromDeviceAction(
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        Log.d("CameraCaptureScreen", "Upload from device clicked")
        // The image MIME filter limits the picker to images; the chosen Uri, or null, goes to the
        // launcher's callback.
        filePickerLauncher.launch("image/*")
    }
}
