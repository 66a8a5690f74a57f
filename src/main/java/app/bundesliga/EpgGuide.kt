package app.bundesliga

/**
 * Now/next and time-window rules shared by both guides. Every list is sorted by start; a
 * programme runs from start (inclusive) to stop (exclusive).
 */
object EpgGuide {
    fun nowNext(programmes: List<Programme>?, now: Long = System.currentTimeMillis()): NowNext {
        if (programmes.isNullOrEmpty()) return NowNext(null, null)
        val index = programmes.indexOfFirst { it.start <= now && now < it.stop }
        // With nothing running (a gap in the guide), next is the first programme still to come.
        val next = if (index >= 0) programmes.getOrNull(index + 1) else programmes.firstOrNull { it.start > now }
        return NowNext(programmes.getOrNull(index), next)
    }

    /** Every programme overlapping [from, to), the running one included, in start order. */
    fun programsWithin(programmes: List<Programme>?, from: Long, to: Long): List<Programme> =
        programmes.orEmpty().filter { it.stop > from && it.start < to }
}
