/*
 * Renders the favourites row, whose count is the number of ids read from favoritesState. Selecting
 * it turns favourites mode on and clears team and group, the reverse of the all-channels row,
 * which turns favourites off. Both lambdas are remembered per controller, so they survive
 * recomposition.
 */
package app.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

internal class FavoritesHeader(
    private val controller: dev.velrevel.tv.ChannelController,
    private val modifier: Modifier,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
    private val favoritesState: androidx.compose.runtime.State<*>,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        val size = readFavoriteIds(favoritesState).size
        val active = controller.showFavorites && controller.selectedTeam == null
        // Unlike active, the focus requester depends only on showFavorites, so with a team
        // selected the row can still take focus while not being shown as active.
        val rowModifier = modifier.then(if (controller.showFavorites) Modifier.focusRequester(focusRequester) else Modifier)
        val skipSelectOnFocus = androidx.compose.runtime.remember(controller) { { isChannelFocusPending(controller) } }
        val onSelect = androidx.compose.runtime.remember(controller) { { markFavorites(controller) } }
        GroupItem("\u2605 Favoriten", size, active, rowModifier, null, null, skipSelectOnFocus, onSelect)
    }

    private fun isChannelFocusPending(controller: dev.velrevel.tv.ChannelController) = controller.focusCurrentChannel

    /**
     * Turns favorites mode on and clears the team and group filters.
     */
    private fun markFavorites(controller: dev.velrevel.tv.ChannelController) {
        controller.selectedTeam = null
        controller.showFavorites = true
        controller.selectedGroup = null
    }
}
