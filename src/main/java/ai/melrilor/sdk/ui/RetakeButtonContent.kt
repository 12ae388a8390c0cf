/*
 * Draws the inside of a Retake button in a row: a refresh icon, a gap, then a label, all in the
 * given color.
 */
package ai.melrilor.sdk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RetakeButtonContent(
    primaryColor: Color,
) {
    // contentDescription is null because the Text beside it already gives the action's name to
    // accessibility services.
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = primaryColor,
    )
    // Because the receiver is RowScope, this width-only spacer puts an 8dp horizontal gap between
    // the icon and the label.
    Spacer(modifier = Modifier.width(8.dp))
    // Icon tint and text color both come from primaryColor, so the whole content changes color
    // together.
    Text(
        text = "Retake",
        color = primaryColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
