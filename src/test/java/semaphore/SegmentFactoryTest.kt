/*
 * Checks that a segment built by SegmentFactoryB keeps its id, links to the given previous
 * segment, and starts with zero pointers.
 */
package semaphore

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentFactoryTest {
    @Test
    fun factoriesLinkTheNewSegmentAfterPrev() {
        val first = SegmentFactoryA(0L, null)
        val second = SegmentFactoryB(1L, first)
        assertEquals(listOf(1L, first, 0), listOf(second.id, second.prev, second.pointers))
    }
}
