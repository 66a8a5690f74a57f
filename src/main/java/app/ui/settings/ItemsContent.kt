/*
 * Renders one team row of a lazy list. It looks up the team's channel group by key, derives a
 * signal from it with selectSignal, and passes that to GroupItem along with the label, channel
 * count and selection state. Only the selected team's row gets the shared focusRequester, so focus
 * can be requested onto that row.
 */
package app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.bundesliga.TeamFilter
import m3u.Channel
import dev.velrevel.tv.ChannelController

class ItemsContent(
    private val items: List<TeamFilter>,
    private val groups: Map<String, List<Pair<Channel, ChannelController.TeamHit>>>,
    private val state: ChannelController,
    private val modifier: Modifier,
    private val focusRequester: FocusRequester,
    private val tick: MutableIntState
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val team = items[index]
        // A team key missing from groups yields an empty list, so the row shows a count of 0.
        val itemList = groups[team.key] ?: emptyList()
        // Recomputed whenever the group's channels or the minute tick change
        val signal = remember(itemList, tick.intValue) { state.selectSignal(itemList) }
        val selected = state.selectedTeam == team.key
        val extraModifier = if (state.selectedTeam == team.key) Modifier.focusRequester(focusRequester) else Modifier
        val crest: @Composable () -> Unit = { TeamCrestContent(team, state, signal).renderItem() }
        // The remember keys keep the same callback objects across recompositions until state or
        // team changes.
        val skipSelectOnFocus = remember(state) { ChannelFlagProvider(state) }
        val onSelect = remember(state, team) { SelectTeamAction(state, team) }
        GroupItem(team.label, itemList.size, selected, modifier.then(extraModifier), crest, signal, skipSelectOnFocus, onSelect)
    }
}
