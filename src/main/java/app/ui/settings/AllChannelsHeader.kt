/*
 * Renders the all-channels row of the group list, counting every entry in channels. The row is
 * active, and takes the focus requester, only when no favourites, group or team filter is set. Its
 * select action clears those three fields, so the row becomes active again. Both lambdas are
 * remembered per controller, so recomposition reuses them.
 */
package app.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

internal class AllChannelsHeader(
    private val controller: dev.velrevel.tv.ChannelController,
    private val channels: List<*>,
    private val modifier: Modifier,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        // Active only when favorites mode is off and neither a group nor a team is selected.
        val active = !controller.showFavorites && controller.selectedGroup == null && controller.selectedTeam == null
        val size = channels.size
        val rowModifier = modifier.then(if (active) Modifier.focusRequester(focusRequester) else Modifier)
        // The lambda reads focusCurrentChannel each time it runs, not once at composition.
        val skipSelectOnFocus = androidx.compose.runtime.remember(controller) { { isChannelFocusPending(controller) } }
        val onReset = androidx.compose.runtime.remember(controller) { { resetState(controller) } }
        GroupItem("Alle Sender", size, active, rowModifier, null, null, skipSelectOnFocus, onReset)
    }

    private fun isChannelFocusPending(controller: dev.velrevel.tv.ChannelController) = controller.focusCurrentChannel

    private fun resetState(controller: dev.velrevel.tv.ChannelController) {
        controller.selectedTeam = null
        controller.showFavorites = false
        controller.selectedGroup = null
    }
}
