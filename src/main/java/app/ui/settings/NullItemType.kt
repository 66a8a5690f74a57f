/*
 * Selector that maps every item to null.
 */
package app.ui.settings

object NullItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
