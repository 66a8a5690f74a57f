package app.ui.settings

/**
 * Selecting a group turns off favorites mode and the team filter.
 */
internal class SelectGroupAction(
    private val controller: dev.velrevel.tv.ChannelController,
    private val filter: String,
) : () -> Unit {
    override fun invoke() {
        controller.selectedTeam = null
        controller.showFavorites = false
        controller.selectedGroup = filter
    }
}
