/*
 * Draws a small pill-shaped badge with "verfügbar" appended to the message, coloured from the
 * shared VelrevelColors instance.
 */
package app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Text

/** Shows a rounded badge telling that [message] is available. */
@Composable
internal fun UpdateStatusContent(message: String) {
    val c = VelrevelColors.INSTANCE
    // Compose caps corner radii at half the box size, so 999.dp turns both ends into semicircles;
    // clip precedes background so the tint follows that shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(c.transparentTint.color)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Padding follows background, so the 10 by 4 dp inset around this text is tinted too.
        Text(
            text = "$message verfügbar",
            color = c.highlight.color,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily,
        )
    }
}
