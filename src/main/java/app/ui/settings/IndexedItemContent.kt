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
    private val wasConnected: Boolean,
    private val elapsed: Long,
    private val backFocus: androidx.compose.ui.focus.FocusRequester,
    private val state: androidx.compose.runtime.State<*>,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val channel = channels[index]
        // One-based position in order, e.g. third entry gives 3; a channel absent from order gives
        // 0.
        val rowIndex = order.indexOf(channel) + 1
        val backKey = androidx.compose.runtime.remember(scope) { BackKeyHandler(scope, backFocus) }
        var rowModifier = Modifier
            .onPreviewKeyEvent(backKey::handleBackKey)
            .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)
        rowModifier = rowModifier.then(
            if (selectedIndex != null && index == selectedIndex) Modifier.focusRequester(selectedFocus) else Modifier
        )
        val nowNext = controller.resolveStream(channel)
        val hit = teamHits[channel.url]
        val currentChannel = controller.currentChannel
        val active = currentChannel?.url == channel.url
        // Highlights channels found in the set read from state, only while wasConnected is set
        // here but false on the controller.
        val highlight = wasConnected && !controller.wasConnected && readChannelSet(state).contains(channel.backendId)
        // The flag action exists only when wasConnected; otherwise the row receives null.
        val flag = if (wasConnected) androidx.compose.runtime.remember(controller, channel) { RemoveFavoriteAction(controller, channel) } else null
        // Remembered per controller and channel; invoking it starts playback of this channel.
        val onPlay = androidx.compose.runtime.remember(controller, channel) { AddFavoriteAction(controller, channel) }
        ChannelRow(channel, rowIndex, rowModifier, nowNext, hit, active, highlight, elapsed, flag, onPlay)
    }
}
