package app.ui.settings

/**
 * Returns a null content type for every index.
 */
internal class ItemTypeLambda(
    private val items: List<Any>,
) {
    // The item is only read; every item has the same (null) content type.
    fun typeAt(index: Int): Any? {
        // The read still throws for an index outside items.
        items[index]
        return null
    }
}
