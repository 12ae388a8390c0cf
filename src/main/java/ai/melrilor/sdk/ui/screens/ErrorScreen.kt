/*
 * Shows a full-screen failure view for a MelrilorError, with a title and message, an optional details
 * card, and one or two action buttons. ErrorScreen first resolves the error and primary colors
 * from the customization, falling back to built-in values. It then decides whether the error type
 * allows a retry and gets the user-facing title and message from getErrorDetails. The layout is a
 * single centered column. The retry button appears only when the error is retryable and the caller
 * supplied onRetry, and that same condition restyles the always-present close button.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.MelrilorError
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Error screen showing verification failure
 */
@Composable
fun ErrorScreen(
    error: MelrilorError,
    customization: MelrilorCustomization?,
    onRetry: (() -> Unit)? = null,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Theme-level errorColor takes precedence over the top-level customization errorColor, and the
    // literal string is used only when both are null (or customization itself is null).
    val errorColor = try {
        // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". A malformed value such as
        // "#12" throws instead of returning.
        Color(android.graphics.Color.parseColor(customization?.theme?.errorColor ?: customization?.errorColor ?: "#FF4842"))
    } catch (e: Exception) {
        // The fallback equals the default string above, so a bad customized color renders exactly
        // like having no customization.
        Color(0xFFFF4842)
    }

    // Resolved the same way as errorColor: theme value, then top-level value, then the default,
    // with the catch covering unparsable strings. It is used only for the retry button.
    val primaryColor = try {
        Color(android.graphics.Color.parseColor(customization?.theme?.primaryColor ?: customization?.primaryColor ?: "#10b981"))
    } catch (e: Exception) {
        Color(0xFF10B981)
    }

    // Determine if error is retryable
    val isRetryable = when (error) {
        is MelrilorError.NetworkError -> true
        is MelrilorError.TimeoutError -> true
        is MelrilorError.ApiError -> true
        is MelrilorError.WorkflowFetchFailed -> true
        is MelrilorError.TokenRefreshFailed -> true
        // Camera permission is NOT retryable - user needs to enable in settings
        else -> false
    }

    // Get user-friendly error message
    val (errorTitle, errorMessage) = getErrorDetails(error)

    // The column fills the whole screen so the weighted spacers below have free height to divide.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Together with the 0.5 weight spacer near the bottom, this splits leftover height 3:5,
        // placing the content above true center. The fixed-height spacers take no share.
        Spacer(modifier = Modifier.weight(0.3f))

        // Error icon with tinted background
        Box(
            modifier = Modifier.size(120.dp),
            contentAlignment = Alignment.Center
        ) {
            // Background circle
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .background(
                        color = errorColor.copy(alpha = 0.1f),
                        shape = CircleShape
                    )
            )

            // Inner circle with icon
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(
                        color = errorColor,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is always the same close glyph. Only the circle colors change,
                // following errorColor.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Error",
                    modifier = Modifier.size(50.dp),
                    tint = Color.White
                )
            }
        }

        // The fixed spacers keep constant gaps between icon, title and message whatever the screen
        // height.
        Spacer(modifier = Modifier.height(40.dp))

        // Title
        Text(
            text = errorTitle,
            color = Color.Black,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Message
        Text(
            text = errorMessage,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.Gray,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )

        // This gap is kept even when the details card is skipped, so the buttons sit at the same
        // offset either way.
        Spacer(modifier = Modifier.height(24.dp))

        // Technical details (if available)
        error.message?.let { errorMsg ->
            if (errorMsg.isNotBlank()) {
                // Rendered only when error.message is non-null and contains non-whitespace text.
                // The card background is a fixed color, not taken from the customization.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFEF2F2)
                    ),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The small dot reuses errorColor, tying the card visually to the icon
                        // above.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(errorColor, CircleShape)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = "Error Details",
                                color = errorColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // The raw error.message is shown as is and cut to three lines, so long
                            // messages are truncated rather than growing the card.
                            Text(
                                text = errorMsg,
                                color = Color(0xFF666666),
                                fontSize = 13.sp,
                                maxLines = 3
                            )
                        }
                    }
                }
            }
        }

        // This spacer takes the larger weighted share of free height, pushing the buttons toward
        // the bottom.
        Spacer(modifier = Modifier.weight(0.5f))

        // Action buttons
        if (isRetryable && onRetry != null) {
            // Both conditions must hold. A retryable error with a null onRetry shows no retry
            // button, and a non-retryable error never shows one even when onRetry is given.
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryColor
                )
            ) {
                Text(
                    text = "TRY AGAIN",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp
                )
            }

            // Separates the two buttons. It lives inside the if so there is no stray gap when only
            // the close button is shown.
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Close button (always shown)
        Button(
            onClick = onClose,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isRetryable && onRetry != null) Color(0xFFF1F5F9) else errorColor
            )
        ) {
            // The text color flips with the same condition as the container color above: black on
            // the light background when retry is present, white on errorColor when close is the
            // only action. Both expressions must stay in step with the retry condition.
            Text(
                text = "CLOSE",
                color = if (isRetryable && onRetry != null) Color.Black else Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp
            )
        }

        // A bottom margin below the last button, added inside the column's own 24.dp padding.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Maps each error subtype to a fixed title and message pair, which ErrorScreen destructures into
 * the header and body text. Several subtypes share a title, for example three workflow errors all
 * read "Configuration Error". Whether a message says "try again" has no effect on the buttons;
 * that is decided only by isRetryable in ErrorScreen.
 */
private fun getErrorDetails(error: MelrilorError): Pair<String, String> {
    // The when has no else branch, so as an expression it must cover every MelrilorError subtype.
    // Adding a subtype requires a new branch here before the code compiles, whereas the
    // isRetryable check silently treats new types as not retryable.
    return when (error) {
        // Connection Errors
        is MelrilorError.NetworkError -> "Connection Error" to
                "Unable to connect to the server. Please check your internet connection and try again."
        is MelrilorError.TimeoutError -> "Request Timeout" to
                "The request took too long to complete. Please check your connection and try again."

        // API Errors
        is MelrilorError.ApiError -> "Server Error" to
                "An error occurred while processing your request. Please try again later."
        is MelrilorError.TokenRefreshFailed -> "Authentication Error" to
                "Unable to refresh your session. Please start a new verification."
        is MelrilorError.InvalidToken -> "Invalid Token" to
                "The authentication token is invalid. Please contact support."
        is MelrilorError.InvalidJWT -> "Invalid Token" to
                "The verification token is invalid or malformed. Please contact support."
        is MelrilorError.JWTExpired -> "Session Expired" to
                "Your verification session has expired. Please start a new verification."
        is MelrilorError.JWTDecodeFailed -> "Token Error" to
                "Unable to process the verification token. Please try again."

        // Workflow Errors
        is MelrilorError.WorkflowFetchFailed -> "Configuration Error" to
                "Unable to load verification configuration. Please try again."
        is MelrilorError.WorkflowParseError -> "Configuration Error" to
                "Invalid verification configuration received. Please contact support."
        is MelrilorError.InvalidWorkflow -> "Configuration Error" to
                "The verification workflow is invalid. Please contact support."
        is MelrilorError.WorkflowNotFound -> "Workflow Not Found" to
                "The verification workflow could not be found. Please contact support."

        // Camera Errors
        is MelrilorError.CameraPermissionDenied -> "Camera Access Denied" to
                "Camera permission is required for identity verification. Please enable camera access in settings."
        is MelrilorError.CameraNotAvailable -> "Camera Unavailable" to
                "Unable to access the camera. Please ensure your device has a working camera."
        is MelrilorError.CameraError -> "Camera Error" to
                "An error occurred with the camera. Please try again."
        is MelrilorError.ImageProcessingError -> "Image Error" to
                "Unable to process the captured image. Please try again."
        is MelrilorError.ImageCaptureFailed -> "Capture Failed" to
                "Unable to capture the image. Please try again."

        // Verification Errors
        is MelrilorError.VerificationFailed -> "Verification Failed" to
                "There was an issue with the verification process. Please try again or contact support."
        is MelrilorError.VerificationRejected -> "Verification Rejected" to
                "Your verification was rejected. Please ensure your documents are clear and try again."

        // Processing Errors
        is MelrilorError.CompressionError -> "Processing Error" to
                "Unable to process your data. Please try again."
        is MelrilorError.DecompressionError -> "Processing Error" to
                "Unable to process server response. Please try again."
        is MelrilorError.UnknownError -> "Unexpected Error" to
                "An unexpected error occurred. Please try again or contact support."
    }
}
