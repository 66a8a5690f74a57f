package app.ui.settings

import androidx.compose.runtime.Composable
import app.bundesliga.TeamFilter
import dev.velrevel.tv.ChannelController

@Composable
internal fun SettingsClubCrest(
    team: TeamFilter,
    controller: ChannelController,
) {
    // Passes team and controller straight to LiveScreen's Crest without any other state.
    Crest(team, controller)
}
