/*
 * Checks that NotificationAction keeps the given resource id and cuts a 6000-character title to
 * 5120 characters, and that with id 0 its icon is null and a short title is kept.
 */
package notification

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationActionTest {
    @Test
    fun takesTheResourceIconAndCutsLongTitles() {
        val action = NotificationAction(0x7f0800ab, "x".repeat(6000), null)
        assertEquals(listOf(0x7f0800ab, 5120), listOf(action.iconResId, action.title.length))
        val bare = NotificationAction(0, "t", null)
        assertEquals(listOf(null, 0, "t"), listOf(bare.icon, bare.iconResId, bare.title))
    }
}
