/*
 * Maps an index to a key by calling keyFn with index and item.
 */
package app.ui.settings

internal class ItemKeyMapper(
    private val keyFn: (Int, Any) -> Any,
    private val items: List<Any>,
) {
    fun keyAt(index: Int) = keyFn(index, items[index])
}
