/*
 * Tests the shortcut activity, the VPN consent flow and the boot receiver, and reads the resulting
 * stop and start events through the shared core test helpers. Before each test the core triggers
 * are restarted and the shadow VPN prepare result is set to null, which means consent is already
 * given.
 */
package com.pelrevo.app

import android.app.Activity
import android.content.Intent
import app.vpn.control.AppStates
import app.vpn.control.ToggleAction
import app.vpn.control.awaitEvents
import app.vpn.control.resetCore
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.service.FlVpnService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val consent = Intent("consent")

    @Before fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        resetCore()
    }

    private fun shortcut(name: String) =
        Robolectric.buildActivity(TempActivity::class.java, Intent("com.pelrevo.app.action.$name")).create().get()

    @Test fun shortcutsStartStopAndToggle() {
        // When consent is given, each shortcut action finishes the activity at once and sends
        // exactly one event.
        assertTrue(shortcut("START").isFinishing)
        assertEquals(listOf("start"), awaitEvents(1))
        assertTrue(shortcut("STOP").isFinishing)
        assertEquals(listOf("stop"), awaitEvents(1))
        assertTrue(shortcut("CHANGE").isFinishing)
        assertEquals(listOf("start"), awaitEvents(1))
        SavedParams.isVpnActive = true
        // CHANGE toggles on SavedParams.isVpnActive: inactive gives start, active gives stop.
        shortcut("CHANGE")
        assertEquals(listOf("stop"), awaitEvents(1))
    }

    @Test fun startAsksConsentFirst() {
        ShadowVpnService.setPrepareResult(consent)
        val denied = shortcut("START")
        // A non-null prepare result makes START ask for consent with that intent and keeps the
        // activity open until the answer comes.
        assertFalse(denied.isFinishing)
        val ask = shadowOf(denied).nextStartedActivityForResult
        assertSame(consent, ask.intent)
        shadowOf(denied).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertTrue(denied.isFinishing)

        val given = shortcut("START")
        shadowOf(given).receiveResult(shadowOf(given).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(given.isFinishing)
        // Exactly one start arrives, so the cancelled request sent none.
        assertEquals(listOf("start"), awaitEvents(1))
    }

    private fun boot() = BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

    @Test fun bootRestoresCoreVpnOnlyWhenActiveRunningAndConsented() {
        SavedParams.isVpnActive = true
        // Before the toggle state is set to START, boot starts nothing despite the active flag.
        boot()
        assertNull(shadowOf(app).nextStartedService)

        AppStates.vpnState.state = ToggleAction.START
        ShadowVpnService.setPrepareResult(consent)
        boot()
        assertNull(shadowOf(app).nextStartedService)
        // When consent is missing, boot clears the active flag instead of starting the service.
        assertFalse(SavedParams.isVpnActive)

        SavedParams.isVpnActive = true
        ShadowVpnService.setPrepareResult(null)
        boot()
        assertEquals(FlVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(ToggleAction.START, AppStates.vpnState.state)
    }
}
