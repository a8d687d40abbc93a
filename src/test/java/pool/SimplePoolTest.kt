/*
 * Checks that a SimplePool of size 2 accepts releases up to its size, throws on releasing the same
 * item twice, refuses a third item, and hands items back last-in first-out, then null when empty.
 */
package pool

import org.junit.Assert.*
import org.junit.Test

class SimplePoolTest {
    @Test
    fun releaseAndAcquireAreLastInFirstOutUpToMax() {
        val pool = SimplePool<String>(2)
        assertTrue(pool.release("a"))
        assertThrows(IllegalStateException::class.java) { pool.release("a") }
        pool.releaseUnchecked("b")
        assertFalse(pool.release("c"))
        assertEquals(listOf("b", "a", null), List(3) { pool.acquire() })
    }
}
