package app.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

/**
 * Builds one row per group name, and each row's click selects that group as the filter.
 */
internal class LazyItemsContent(
    private val names: List<String>,
    private val channels: List<m3u.Channel>,
    private val controller: dev.velrevel.tv.ChannelController,
    private val modifier: Modifier,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val name = names[index]
        // Recounts only when the channel list or name changes, so recomposition skips the full
        // list scan.
        val count = androidx.compose.runtime.remember(channels, name) { channels.count { it.group == name } }
        val isGroupSelected = controller.selectedGroup == name
        val isActive = isGroupSelected && controller.selectedTeam == null
        // Only the row of the currently selected group gets the focus requester.
        val rowModifier = modifier.then(if (isGroupSelected) Modifier.focusRequester(focusRequester) else Modifier)
        val skipSelectOnFocus = androidx.compose.runtime.remember(controller) { StateFlagProvider(controller) }
        // Remembered per controller and name so the click lambda keeps its identity across
        // recompositions.
        val onClick = androidx.compose.runtime.remember(controller, name) { SelectGroupAction(controller, name) }
        GroupItem(name, count, isActive, rowModifier, null, null, skipSelectOnFocus, onClick)
    }
}
