package util

/** The two values that [IntUtils.Companion] hands out. */
object IntValueProvider {
    val first: Int = 0
    val second: Int = 0
}
