/*
 * Renders one channel row of the lazy list at a given index. It looks the channel up in channels,
 * numbers it by its place in order, and wires a back-key handler plus focus requesters for the
 * first and selected rows. It then gathers now/next data, the team hit, the playing state and the
 * favourite highlight from the controller and passes all of it to ChannelRow.
 */
package app.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

internal class IndexedItemContent(
    private val channels: List<m3u.Channel>,
    private val order: List<m3u.Channel>,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester,
    private val selectedIndex: Int?,
    private val selectedFocus: androidx.compose.ui.focus.FocusRequester,
    private val controller: dev.velrevel.tv.ChannelController,
    private val teamHits: Map<String, dev.velrevel.tv.ChannelController.TeamHit>,
    private val favoritesSupported: Boolean,
    private val epgVersion: Long,
    private val backFocus: androidx.compose.ui.focus.FocusRequester,
    private val favoritesState: androidx.compose.runtime.State<*>,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val channel = channels[index]
        // Numbering is 1-based: the third entry of order gets 3, and a channel absent from order
        // gets 0 because indexOf returns -1.
        val rowIndex = order.indexOf(channel) + 1
        val backKey = androidx.compose.runtime.remember(scope) { BackKeyHandler(scope, backFocus) }
        var rowModifier = Modifier
            .onPreviewKeyEvent(backKey::handleBackKey)
            .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)
        // Row 0 can carry both firstFocus and selectedFocus when selectedIndex is 0.
        rowModifier = rowModifier.then(
            if (selectedIndex != null && index == selectedIndex) Modifier.focusRequester(selectedFocus) else Modifier
        )
        val nowNext = controller.nowNext(channel)
        val hit = teamHits[channel.url]
        // Playing is matched by url, so a null currentChannel leaves every row inactive.
        val active = controller.currentChannel?.url == channel.url
        // Highlights channels found in the set read from state, only while favourites are supported
        // here and favourites mode is off.
        val highlight = favoritesSupported && !controller.showFavorites && readFavoriteIds(favoritesState).contains(channel.backendId)
        // The flag action exists only when favourites are supported; otherwise the row receives null.
        val flag = if (favoritesSupported) androidx.compose.runtime.remember(controller, channel) { ToggleFavoriteAction(controller, channel) } else null
        val onPlay = androidx.compose.runtime.remember(controller, channel) { PlayChannelAction(controller, channel) }
        ChannelRow(channel, rowIndex, rowModifier, nowNext, hit, active, highlight, epgVersion, flag, onPlay)
    }
}
