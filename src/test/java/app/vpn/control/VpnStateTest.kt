/*
 * Tests the VPN state triggers and supplies helpers that other test files share. until pumps the
 * main looper, events drains the quick-settings channel, and resetCore restarts StateTrigger and
 * ShutdownTrigger on fresh state before each test. The tests then change AppStates or call the
 * timeout, monitor and watchdog handlers, and check the published state and the stop and start
 * events sent to Dart.
 */
package app.vpn.control

import android.os.Looper
import app.vpn.bridge.ConnectionState
import app.vpn.bridge.VpnStatus
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.common.SavedParams
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [cond] holds (5 s at most). */
internal fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        // check throws IllegalStateException after 5 s, so the test fails instead of hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The quick-settings events handed to Dart since the last call. */
internal fun events(): List<String> =
    generateSequence { ServiceGateway.quickSettingsEvents.tryReceive().getOrNull() }.toList()

/** Waits for [n] events, then checks that no more come. */
internal fun awaitEvents(n: Int): List<String> {
    val got = mutableListOf<String>()
    until { got.addAll(events()); got.size >= n }
    // The 100 ms pause lets late extra events arrive, so a caller's equality check also catches
    // more than n.
    Thread.sleep(100)
    return got + events()
}

internal fun resetCore() {
    // Every test's Application launched its triggers into the process-wide scope: keep one pair.
    GlobalState.scope.coroutineContext[Job]!!.children.forEach { it.cancel() }
    ServiceGateway.connectRequests.value = null
    VpnManager.pendingJob = null
    AppStates.recoveryArmed = false
    SavedParams.loadPrefs().edit().clear().commit()
    AppStates.serviceState.value = ServiceState.STOP
    // The state is set to PENDING, not STOP, so the STOP seen below must come from the new
    // trigger.
    VpnManager.mutableState.value = ServiceState.PENDING
    GlobalState.launch(StateTrigger())
    GlobalState.launch(ShutdownTrigger())
    // The new trigger has published STOP.
    until { VpnManager.state.value == ServiceState.STOP && ServiceGateway.connectRequests.subscriptionCount.value == 1 }
    // Drops the events the restart produced, so each test starts with an empty channel.
    events()
}

@RunWith(RobolectricTestRunner::class)
class VpnStateTest {
    @Before fun setUp() = resetCore()
    /**
     * Cancels the first test's 60 s job if it is still pending.
     */
    @After fun tearDown() { VpnManager.pendingJob?.cancel() }

    @Test fun appStartPublishesStatesAndAppliesServiceRequests() {
        val pending = GlobalState.launch { delay(60_000) }
        VpnManager.pendingJob = pending
        AppStates.serviceState.value = ServiceState.PENDING
        until { VpnManager.state.value == ServiceState.PENDING }
        assertTrue(pending.isActive)
        ServiceGateway.connectRequests.value = ConnectRequest(ServiceState.START)
        until { VpnManager.state.value == ServiceState.START }
        // Applying the START request cancels the pending job and sets the toggle state to START.
        assertTrue(pending.isCancelled)
        assertEquals(ToggleAction.START, AppStates.vpnState.state)
    }

    @Test fun pendingTimeoutResetsWithQuickStartParamsElseRestarts() = runTest {
        SavedParams.loadPrefs().edit().putString("quick_start_params", "{}").commit()
        AppStates.serviceState.value = ServiceState.PENDING
        // With quick-start params saved and the VPN not active, the timeout only resets the state
        // to STOP.
        pendingTimeoutHandler()
        assertEquals(ServiceState.STOP, AppStates.serviceState.value)
        assertEquals(emptyList<String>(), events())

        SavedParams.isVpnActive = true
        AppStates.serviceState.value = ServiceState.PENDING
        // With the VPN active, the timeout sends stop and then start and leaves the state PENDING.
        pendingTimeoutHandler()
        assertEquals(listOf("stop", "start"), events())
        assertEquals(ServiceState.PENDING, AppStates.serviceState.value)
    }

    @Test fun monitorRecoversOnceAndConnectedDisarms() {
        AppStates.recoveryArmed = true
        runBlocking {
            connectionMonitor(VpnStatus(ConnectionState.ERROR))
            assertFalse(AppStates.recoveryArmed)
            // The second ERROR arrives disarmed. awaitEvents(2) would see a third and a fourth
            // event if it recovered again.
            connectionMonitor(VpnStatus(ConnectionState.ERROR))
        }
        assertEquals(listOf("stop", "start"), awaitEvents(2))

        AppStates.recoveryArmed = true
        runBlocking { connectionMonitor(VpnStatus(ConnectionState.CONNECTED)) }
        assertFalse(AppStates.recoveryArmed)
        assertEquals(ServiceState.START, AppStates.serviceState.value)
    }

    @Test fun watchdogRecoversOnlyWhileArmed() = runTest {
        // Unarmed, the watchdog sends nothing, so awaitEvents(2) sees only the armed run's stop
        // and start.
        connectionWatchdog()
        AppStates.recoveryArmed = true
        connectionWatchdog()
        assertEquals(listOf("stop", "start"), awaitEvents(2))
    }
}
