/*
 * Checks EpgGuide on three programmes with a gap between 20 and 30: which programme runs now and
 * which comes next, and which programmes overlap a time window.
 */
package app.bundesliga

import org.junit.Assert.assertEquals
import org.junit.Test

class EpgGuideTest {
    private val a = Programme(0, 10, "A")
    private val b = Programme(10, 20, "B")
    private val c = Programme(30, 40, "C")
    private val guide = listOf(a, b, c)

    @Test
    fun nowNextTakesStartInclusiveStopExclusive() {
        assertEquals(NowNext(b, c), EpgGuide.nowNext(guide, 10))
        // In a gap nothing runs; next is the first programme still to come.
        assertEquals(NowNext(null, c), EpgGuide.nowNext(guide, 20))
        // At 40, c has just stopped and nothing follows, so both parts are null.
        assertEquals(NowNext(null, null), EpgGuide.nowNext(guide, 40))
        assertEquals(NowNext(null, null), EpgGuide.nowNext(null, 5))
    }

    @Test
    fun windowKeepsOverlappingProgrammesInStartOrder() {
        // In the window 10 to 30, a (stops at 10) and c (starts at 30) only touch its edges, so
        // only b is kept.
        assertEquals(listOf(b), EpgGuide.programsWithin(guide, 10, 30))
        assertEquals(listOf(a, b, c), EpgGuide.programsWithin(guide, 5, 31))
        assertEquals(emptyList<Programme>(), EpgGuide.programsWithin(null, 0, 100))
    }
}
