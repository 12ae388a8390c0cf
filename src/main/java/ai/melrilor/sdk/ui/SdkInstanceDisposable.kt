/*
 * Ties an SDK instance to a Compose disposable effect, so the instance is cleared once that effect
 * is disposed.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.MelrilorSDK
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable for SDK instance cleanup
 */
internal class SdkInstanceDisposable(private val sdkInstance: MelrilorSDK.SDKInstance) : DisposableEffectResult {
    override fun dispose() {
        // Cleanup when composable is disposed
        sdkInstance.clear()
    }
}
