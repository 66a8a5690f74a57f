package util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class IntUtilsTest {
    @Test
    fun companionHandsOutTheProviderValues() {
        assertEquals(IntValueProvider.first, IntUtils.companion.first)
        assertEquals(IntValueProvider.second, IntUtils.companion.second)
        assertFalse(IntUtils.intsEqual(IntUtils.identity(3), 4))
    }
}
