package app.ui.settings

class ItemTypeMapper(
    private val typeSelector: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be a valid index into list; the element's selector result is returned.
     */
    override fun invoke(index: Int): Any? = typeSelector(list[index])
}
