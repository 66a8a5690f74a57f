package app.ui.settings

class ItemKeySelector(
    private val keySelector: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be a valid index into list; the element's selector result is returned.
     */
    override fun invoke(index: Int): Any? = keySelector(list[index])
}
