/*
 * Derives a content type for an index from its channel through typeFn.
 */
package app.ui.settings

internal class MappedItemType(
    private val typeFn: (m3u.Channel) -> Any?,
    private val items: List<m3u.Channel>,
) {
    fun mapItemType(index: Int) = typeFn(items[index])
}
