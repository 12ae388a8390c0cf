/*
 * Passes the bitmap currently held in state to onCapture when invoked, and does nothing if the
 * state is null.
 */
package ai.melrilor.sdk.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class CaptureConfirmAction(
    private val capturedBitmap: MutableState<Bitmap?>,
    private val onCapture: (Bitmap) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        capturedBitmap.value?.let { onCapture(it) }
    }
}
