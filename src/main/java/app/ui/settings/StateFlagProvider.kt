package app.ui.settings

/**
 * Reads controller.focusCurrentChannel on each call, so the result is never a snapshot.
 */
internal class StateFlagProvider(private val controller: dev.velrevel.tv.ChannelController) : () -> Boolean {
    override fun invoke(): Boolean = controller.focusCurrentChannel
}
