/*
 * Draws the crest for one team, passing the team signal's urgency along with the team and
 * controller.
 */
package app.ui.settings

internal class TeamCrestContent(
    private val team: app.bundesliga.TeamFilter,
    private val controller: dev.velrevel.tv.ChannelController,
    private val signal: dev.velrevel.tv.ChannelController.TeamSignal,
) {
    @androidx.compose.runtime.Composable
    fun renderItem() {
        Crest(team, controller, signal.urgency)
    }
}
