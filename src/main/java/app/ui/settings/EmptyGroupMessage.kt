/*
 * Shows the message for an empty channel list, choosing the wording from the team filter and
 * favourites mode.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmptyGroupMessage(
    private val team: app.bundesliga.TeamFilter?,
    private val controller: dev.velrevel.tv.ChannelController,
) {
    @androidx.compose.runtime.Composable
    fun renderEmptyMessage() {
        // A team takes precedence: with a team set and favourites mode on, the team message still
        // wins, and the plain empty-group text applies only when neither holds.
        val text = if (team != null) {
            "Heute l\u00e4uft nichts mehr mit ${team.fullName}."
        } else if (controller.showFavorites) {
            "Noch keine Favoriten \u2014 halte OK auf einem Sender gedr\u00fcckt."
        } else {
            "Diese Gruppe ist leer."
        }
        // The text always uses the dim text colour, whichever case applied.
        androidx.compose.material3.Text(
            text = text,
            modifier = Modifier.padding(24.dp),
            color = VelrevelColors.INSTANCE.textDim.color,
            fontSize = 14.sp,
            fontFamily = AppFontFamily,
        )
    }
}
