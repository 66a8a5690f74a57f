/*
 * Single shared function that ignores its argument and always returns null.
 */
package app.ui.settings

internal object NullMapper : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
