package app.ui.settings

class ItemTypeMapper(
    private val keySelector: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into list; the element's selector result is returned.
     */
    override fun invoke(p1: Int): Any? {
        val single = list[p1]
        val keyResult = keySelector(single)
        return keyResult
    }
}
