/*
 * Discards the captured photo held in Compose state when invoked.
 */
package ai.melrilor.sdk.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ClearCapturedBitmap(
    private val capturedBitmap: MutableState<Bitmap?>,
) : Function0<Unit> {
    override fun invoke() {
        // Recycles the bitmap before nulling the state; does nothing when no photo is held.
        capturedBitmap.value?.recycle()
        capturedBitmap.value = null
    }
}
