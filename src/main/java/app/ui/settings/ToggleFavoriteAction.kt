/*
 * Callable that toggles its channel's favourite state through the controller's dispatcharr object.
 */
package app.ui.settings

internal class ToggleFavoriteAction(
    private val controller: dev.velrevel.tv.ChannelController,
    private val channel: m3u.Channel,
) : () -> Unit {
    override fun invoke() {
        controller.dispatcharr.toggleFavorite(channel)
    }
}
