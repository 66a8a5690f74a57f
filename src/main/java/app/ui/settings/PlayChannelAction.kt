/*
 * Callable that plays its fixed channel through the controller when invoked.
 */
package app.ui.settings

internal class PlayChannelAction(
    private val controller: dev.velrevel.tv.ChannelController,
    private val channel: m3u.Channel,
) : () -> Unit {
    override fun invoke() {
        controller.playChannel(channel)
    }
}
