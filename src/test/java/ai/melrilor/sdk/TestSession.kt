package ai.melrilor.sdk

import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.services.ImageProcessor
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Test helper: an SDK instance for [token], joined the way MelrilorVerificationView joins it
 * (decode, store both tokens with the token's exp, point the services at the token's apiUrl).
 */
internal class Session(val token: String) {
    val sdk = MelrilorSDK.initialize(RuntimeEnvironment.getApplication(), MelrilorSDK.Builder().setToken(token).build())
    val decoded: DecodedJWT = runBlocking { sdk.getTokenService().decodeJWT(token) }

    init {
        sdk.getTokenService().saveAccessToken(token, decoded.exp)
        sdk.getTokenService().saveRefreshToken(decoded.refreshToken, decoded.exp)
        sdk.updateAPIServiceUrl(decoded.apiUrl)
    }

    val tokens get() = sdk.getTokenService()
    val workflows get() = sdk.getWorkflowService()
}

/** A drawn 64x64 picture as the JPEG data URI the view sends: a checkerboard, or flat grey when [flat]. */
internal fun picture(flat: Boolean = false): String {
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
    if (!flat) for (y in 0 until 64) for (x in 0 until 64) if ((x / 8 + y / 8) % 2 == 0) bitmap.setPixel(x, y, Color.BLACK)
    return runBlocking { ImageProcessor.idCardToBase64(bitmap) }
}

/** An unsigned JWT carrying [claims]. */
internal fun unsignedJwt(claims: String): String {
    val b64 = java.util.Base64.getUrlEncoder().withoutPadding()
    return b64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64.encodeToString(claims.toByteArray()) + ".sig"
}

internal fun nowSeconds() = System.currentTimeMillis() / 1000
