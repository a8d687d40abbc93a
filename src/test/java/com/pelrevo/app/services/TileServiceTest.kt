/*
 * Drives the quick-settings tile service against AppStates. publish sets the service state, waits
 * for runState to follow, then idles the main looper so the tile redraws. The tests check the tile
 * state shown for START, PENDING and STOP, and that redraws stop after onStopListening. They also
 * check that clicks start or stop the service, while clicks during PENDING or too soon after the
 * last one are dropped.
 */
package com.pelrevo.app.services

import android.os.Looper
import android.service.quicksettings.Tile
import app.vpn.control.AppStates
import app.vpn.control.ServiceState
import app.vpn.control.awaitEvents
import app.vpn.control.events
import app.vpn.control.resetCore
import app.vpn.control.until
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileServiceTest {
    private val tile = Robolectric.buildService(FlClashXTileService::class.java).create().get()

    @Before fun setUp() = resetCore()

    private fun publish(state: ServiceState) {
        AppStates.serviceState.value = state
        // runState follows serviceState asynchronously, so the wait must come before idling, or
        // the tile would redraw on the old state.
        until { AppStates.runState.value == state }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickLater(): Int {
        // Advancing the main looper clock by one second puts this click past any throttle measured
        // from the previous click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tile.onClick()
        return tile.qsTile.state
    }

    @Test fun listeningShowsStateAndRedrawsOnChanges() {
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        publish(ServiceState.START)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        publish(ServiceState.PENDING)
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onStopListening()
        publish(ServiceState.STOP)
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
    }

    @Test fun clickStartsOrStopsAndDropsQuickOrPendingClicks() {
        tile.onStartListening()
        // A click on a stopped service shows the tile active and sends one "start" event.
        assertEquals(Tile.STATE_ACTIVE, clickLater())
        assertEquals(listOf("start"), awaitEvents(1))

        until { AppStates.runState.value == ServiceState.PENDING }
        // While PENDING, a click leaves lastClickTime unchanged, meaning the click is ignored.
        val stamp = FlClashXTileService.lastClickTime
        clickLater()
        assertEquals(stamp, FlClashXTileService.lastClickTime)

        publish(ServiceState.START)
        assertEquals(Tile.STATE_INACTIVE, clickLater())
        // A second click without advancing the clock is dropped, so only one "stop" event arrives.
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(listOf("stop"), awaitEvents(1))
    }
}
