/*
 * Checks that Styleables has 19 int-array groups, each listing its ids in ascending order.
 */
package app.ui.res

import org.junit.Assert.*
import org.junit.Test

class StyleablesTest {
    @Test
    fun everyGroupListsItsIdsAscending() {
        val groups = Styleables::class.java.fields.map { it.get(null) as IntArray }
        assertEquals(19, groups.size)
        groups.forEach { assertArrayEquals(it.sortedArray(), it) }
    }
}
