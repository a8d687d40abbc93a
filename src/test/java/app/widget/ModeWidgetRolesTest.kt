/*
 * Checks what ModeWidgetUpdater answers for each of its roles: a storage factory chosen by the
 * constructor argument, a logger, a capture check, provider creation through a service locator, a
 * clock and error reporting.
 */
package app.widget

import capture.CaptureSession
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.slf4j.helpers.NOPLogger
import providers.*
import services.ServiceLocator
import storage.BoundedStorage

@RunWith(RobolectricTestRunner::class)
class ModeWidgetRolesTest {
    /**
     * A locator that returns the same value for every requested type.
     */
    private fun locator(value: Any) = object : ServiceLocator {
        override fun get(type: Class<*>) = value
    }

    @Test
    fun rolesAnswerAsTheirLinesSay() {
        val u = ModeWidgetUpdater(7)
        assertTrue(u.newInstance() is BoundedStorage)
        assertTrue(ModeWidgetUpdater(11).newInstance() is java.util.ArrayDeque<*>)
        assertSame(NOPLogger.NOP_LOGGER, u.getLogger("any"))
        assertFalse(u.isEnabled(object : CaptureSession {}))
        assertTrue(u.create(locator(object : ProviderType {})) is ProviderImpl)
        // A locator that returns a String instead of a ProviderType makes create throw
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { u.create(locator("x")) }
        assertTrue(System.currentTimeMillis() - u.currentTimeMillis() in 0..1000)
        u.report(Exception())
        assertEquals(1, ShadowLog.getLogsForTag("OptionalModuleUtils").size)
    }
}
