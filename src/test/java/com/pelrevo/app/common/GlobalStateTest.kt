/*
 * Checks the crash handler that GlobalState.init installs: a report is written only when the
 * crashlytics preference is on, and takeCrashReports hands it out only once.
 */
package com.pelrevo.app.common

import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalStateTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun crash(enabled: Boolean, message: String) {
        SavedParams.loadPrefs().edit().putBoolean("crashlytics", enabled).commit()
        // Only this handler, with nothing before it.
        Thread.setDefaultUncaughtExceptionHandler(null)
        GlobalState.init(app)
        // Calling the installed handler directly runs the crash path without throwing on the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException(message))
    }

    @Test fun crashReportWrittenOnlyWhenEnabledAndTakenOnce() {
        crash(false, "off")
        // list() is null when the folder was never created, and that also counts as no report.
        assertNull(File(app.filesDir, "omen_crashes").list()?.firstOrNull())

        crash(true, "boom")
        val reports = GlobalState.takeCrashReports()
        assertEquals(1, reports.size)
        assertTrue(reports[0].startsWith("kind=android\n") && "RuntimeException: boom" in reports[0])
        assertEquals(emptyList<String>(), GlobalState.takeCrashReports())
    }
}
