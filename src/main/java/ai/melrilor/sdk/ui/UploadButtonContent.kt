/*
 * Draws the inside of an Upload from Device button in a row: an upload-file icon, a gap, then a
 * label, all in the given color.
 */
package ai.melrilor.sdk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UploadButtonContent(
    primaryColor: Color,
) {
    // The icon has no content description because the label next to it already names the action
    // for accessibility.
    Icon(
        imageVector = Icons.Default.UploadFile,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = primaryColor,
    )
    // RowScope makes this width-only spacer an 8dp horizontal gap between the icon and the text.
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Upload from Device",
        color = primaryColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
