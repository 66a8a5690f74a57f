/*
 * Derives a key for an index from its channel through keyFn alone.
 */
package app.ui.settings

internal class MappedItemKey(
    private val keyFn: (m3u.Channel) -> Any?,
    private val items: List<m3u.Channel>,
) {
    fun mapItemKey(index: Int) = keyFn(items[index])
}
