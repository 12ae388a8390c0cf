/*
 * Shows the outcome of a submitted verification: a success or failure heading with the result's
 * status, the selfie when one was taken, and the extracted document fields that are present. When
 * validation failed it lists each failure's title, description and suggested action, and offers
 * Try again when the caller passes onTryAgain. Done always closes the screen through onDone.
 * Colors come from the theme customization, then the top-level customization, then the defaults.
 */
package ai.melrilor.sdk.ui.screens

import ai.melrilor.sdk.models.MelrilorCustomization
import ai.melrilor.sdk.models.VerificationResult
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Result screen for a completed verification
 */
@Composable
fun SuccessScreen(
    result: VerificationResult,
    customization: MelrilorCustomization?,
    selfieImage: Bitmap?,
    onDone: () -> Unit,
    onTryAgain: (() -> Unit)?
) {
    // A result passes only when validation passed and it is not an error. A result with
    // isValidationPassed true but isError also true shows as failed, in the error colour.
    val passed = result.isValidationPassed && !result.isError
    // The colour is taken from the theme, then the top-level customization, then the built-in hex.
    // A string that parseColor rejects lands in the catch, which uses the same built-in colours as
    // ARGB literals, so a bad custom colour falls back instead of throwing.
    val statusColor = try {
        Color(android.graphics.Color.parseColor(
            if (passed) customization?.theme?.successColor ?: customization?.successColor ?: "#17D27C"
            else customization?.theme?.errorColor ?: customization?.errorColor ?: "#FF4842"
        ))
    } catch (e: Exception) {
        if (passed) Color(0xFF17D27C) else Color(0xFFFF4842)
    }
    // Both Try again and Done use this colour. parseColor returns its second argument when the
    // customization gives no value or one it rejects.
    val primaryColor = parseColor(customization?.theme?.primaryColor ?: customization?.primaryColor, "#00b8ff")

    // Only the fields the result carries are listed, in the order of ExtractedData.
    val data = result.extractedData ?: result.combined
    // When extractedData is present, it replaces combined entirely; fields are not merged one by
    // one. The filter also drops blank strings, so a name of "  " gives no row. For example, data
    // with only fullName and dob set yields two rows, in that order.
    val fields = listOf(
        "Full name" to data?.fullName,
        "National ID" to data?.nationalId,
        "Date of birth" to data?.dob,
        "Place of birth" to data?.placeOfBirth,
        "Sex" to data?.sex,
        "Nationality" to data?.nationality,
        "Expiry date" to data?.expiryDate,
        "Issue date" to data?.issueDate,
        "Document number" to data?.documentNumber
    ).filter { !it.second.isNullOrBlank() }

    // The page background is always white and ignores the customization's background colour. The
    // column scrolls, so long failure lists stay reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The heading depends only on passed, not on the status string.
        Text(
            text = if (passed) "Verification Successful" else "Verification Failed",
            color = statusColor,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // A null status is shown as "unknown".
        Text(text = "Status: ${result.status ?: "unknown"}", color = Color.Gray, fontSize = 15.sp)
        // The error description is shown whenever it is non-null, whether the result passed or
        // not.
        result.errorDescription?.let { Text(text = it, color = statusColor, fontSize = 14.sp, textAlign = TextAlign.Center) }

        // The selfie is cropped into a 96 dp circle; without one, nothing takes its place.
        selfieImage?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Selfie",
                modifier = Modifier.size(96.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }

        // When every field was filtered out, the card is left out as well.
        if (fields.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC))
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    fields.forEach { (label, value) ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(text = label, color = Color.Gray, fontSize = 14.sp)
                            // The filter has already removed null values, so the empty-string
                            // fallback only satisfies the nullable type.
                            Text(text = value ?: "", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }

        // One card is drawn per failure, whatever passed is; an empty list draws none.
        result.validationFailures.forEach { failure ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF2F2))
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = failure.title, color = statusColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(text = failure.description, color = Color(0xFF666666), fontSize = 14.sp)
                    Text(text = failure.action, color = Color.Black, fontSize = 14.sp)
                }
            }
        }

        // Try again appears only when the caller passes a callback.
        if (onTryAgain != null) {
            Button(
                onClick = onTryAgain,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor, contentColor = Color.White)
            ) {
                Text(text = "Try again", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // When Try again is shown, Done turns light grey with black text, so only Try again
        // carries the primary colour. Otherwise Done takes the primary colour with white text.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (onTryAgain != null) Color(0xFFF1F5F9) else primaryColor,
                contentColor = if (onTryAgain != null) Color.Black else Color.White
            )
        ) {
            Text(text = "Done", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
