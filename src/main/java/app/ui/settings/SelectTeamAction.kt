package app.ui.settings

/**
 * Selecting a team turns off favorites mode and the group filter.
 */
internal class SelectTeamAction(
    private val controller: dev.velrevel.tv.ChannelController,
    private val team: app.bundesliga.TeamFilter,
) : () -> Unit {
    override fun invoke() {
        controller.selectedTeam = team.key
        controller.showFavorites = false
        controller.selectedGroup = null
    }
}
