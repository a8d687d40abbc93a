/*
 * Tests the mode-selection and on/off home-screen widgets against Robolectric's AppWidgetManager
 * shadow. reset cancels leftover coroutines in GlobalState.scope, removes ModeWidgetProvider's
 * three observers, clears its registered flag, resets the AppStates values and drains
 * quickSettingsEvents, so each test starts stopped with nothing registered. Helpers place widgets,
 * fetch their views, work out which mode buttons look selected, and tap views. Taps that start or
 * stop the service are read back as strings from ServiceGateway.quickSettingsEvents. The tests
 * cover drawing from config and state, redraws from each observer, RefreshTilesCoroutine's update
 * broadcasts, and fallbacks for a bad or blank config.
 */
package com.pelrevo.app.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.vpn.control.AppStates
import app.vpn.control.RefreshTilesCoroutine
import app.vpn.control.ServiceGateway
import app.vpn.control.ServiceState
import app.vpn.control.VpnManager
import app.widget.ModeWidgetUpdater
import com.pelrevo.app.R
import com.pelrevo.app.common.GlobalState
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun reset() {
        // Earlier tests' apps left state collectors running; their late refreshes would race these tests.
        GlobalState.scope.coroutineContext.job.children.forEach { it.cancel() }
        AppStates.serviceState.removeObserver(ModeWidgetProvider.serviceStateObserver)
        AppStates.mode.removeObserver(ModeWidgetProvider.modeObserver)
        AppStates.toggleVisible.removeObserver(ModeWidgetProvider.toggleVisibleObserver)
        // Clearing the flag together with the observers lets the next placement register them
        // again, which registeringOnceRedrawsEveryWidgetOnEachChange relies on.
        ModeWidgetProvider.registered = false
        AppStates.serviceState.value = ServiceState.STOP
        VpnManager.mutableState.value = ServiceState.STOP
        AppStates.mode.value = null
        AppStates.toggleVisible.value = null
        // Drains events left by earlier tests so nextEvent sees only this test's events.
        while (ServiceGateway.quickSettingsEvents.tryReceive().isSuccess) Unit
    }

    @After
    fun stopTimeout() {
        // Cancels VpnManager's pending job so it cannot run into a later test.
        VpnManager.pendingJob?.cancel()
    }

    /**
     * commit writes synchronously, so a widget placed right after reads the new config.
     */
    private fun config(json: String) = app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putString("flutter.clash_config", json).commit()

    private fun placeMode() = widgets.createWidget(ModeWidgetProvider::class.java, R.layout.widget_mode_selection)

    /**
     * Both !! fail the test at once if the widget has no view or lacks that view id.
     */
    private fun <T : View> at(id: Int, viewId: Int): T = widgets.getViewFor(id)!!.findViewById(viewId)!!

    // The modes whose button has the selected look: dark text on the selected background.
    private fun selected(id: Int): String {
        return listOf(R.id.widget_btn_rule to "rule", R.id.widget_btn_global to "global", R.id.widget_btn_direct to "direct")
            .filter { (btn, _) ->
                val button = at<Button>(id, btn)
                // The text colour and the background must agree: black text goes with the selected
                // drawable, other text with the normal one. A mismatch fails here instead of being
                // read as unselected.
                val bg = shadowOf(button.background).createdFromResId
                val dark = button.currentTextColor == Color.BLACK
                assertEquals(dark, bg == R.drawable.widget_mode_btn_selected)
                assertEquals(!dark, bg == R.drawable.widget_mode_btn_normal)
                // The result is, for example, "global" when only that button is selected, "" when
                // none is, and a comma-joined list when several are.
                dark
            }.joinToString { it.second }
    }

    private fun icon(id: Int, viewId: Int) =
        shadowOf(at<ImageView>(id, viewId).drawable).createdFromResId

    private fun tap(id: Int, viewId: Int) {
        at<View>(id, viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits up to five seconds for the next event and throws a timeout if none comes.
     */
    private fun nextEvent() = runBlocking { withTimeout(5000) { ServiceGateway.quickSettingsEvents.receive() } }

    @Test
    fun drawsTheConfigsModeTheToggleAndTheState() {
        config("""{"mode":"global"}""")
        AppStates.mode.value = "direct"
        AppStates.toggleVisible.value = false
        AppStates.serviceState.value = ServiceState.START
        val id = placeMode()
        // The config's "global" wins over the state's "direct".
        assertEquals("global", selected(id))
        // toggleVisible false hides the toggle container.
        assertEquals(View.GONE, at<View>(id, R.id.widget_toggle_container).visibility)
        assertEquals(R.drawable.widget_toggle_running, icon(id, R.id.widget_toggle_btn))
    }

    @Test
    fun aModeTapAppliesTheModeAndRedraws() {
        val id = placeMode()
        // With no config and no mode in state, the widget falls back to rule.
        assertEquals("rule", selected(id))
        tap(id, R.id.widget_btn_global)
        assertEquals("global", AppStates.mode.value)
        assertEquals("global", selected(id))
    }

    @Test
    fun theToggleTapStartsTheStoppedVpn() {
        val id = placeMode()
        assertEquals(R.drawable.widget_toggle_stopped, icon(id, R.id.widget_toggle_btn))
        tap(id, R.id.widget_toggle_btn)
        // Tapping the toggle while stopped sends "start".
        assertEquals("start", nextEvent())
    }

    @Test
    fun registeringOnceRedrawsEveryWidgetOnEachChange() {
        val ids = widgets.createWidgets(ModeWidgetProvider::class.java, R.layout.widget_mode_selection, 2)
        val onOff = widgets.createWidget(OnOffWidgetProvider::class.java, R.layout.widget_on_off)
        // Placing sends APPWIDGET_UPDATE; the provider's onReceive registers the observers.
        // Each change is checked before the next, so each observer must redraw on its own.
        AppStates.serviceState.value = ServiceState.START
        for (id in ids) assertEquals(R.drawable.widget_toggle_running, icon(id, R.id.widget_toggle_btn))
        AppStates.toggleVisible.value = false
        for (id in ids) assertEquals(View.GONE, at<View>(id, R.id.widget_toggle_container).visibility)
        AppStates.mode.value = "direct"
        for (id in ids) assertEquals("direct", selected(id))

        // Clears the placement broadcasts so only the refresh's broadcasts are counted.
        shadowOf(app).clearBroadcastIntents()
        runBlocking { RefreshTilesCoroutine(ServiceState.START)(this) }
        val sent = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        // The refresh sends one APPWIDGET_UPDATE per provider class, carrying all of that
        // provider's widget ids.
        assertEquals(
            setOf(ModeWidgetProvider::class.java.name to ids.toList(), OnOffWidgetProvider::class.java.name to listOf(onOff)),
            sent.map { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }.toSet()
        )
    }

    @Test
    fun theOnOffWidgetShowsAndTogglesTheState() {
        // Both state sources are set to START, so the widget draws as running and its tap sends
        // "stop".
        AppStates.serviceState.value = ServiceState.START
        VpnManager.mutableState.value = ServiceState.START
        val id = widgets.createWidget(OnOffWidgetProvider::class.java, R.layout.widget_on_off)
        assertEquals(R.drawable.widget_toggle_running, icon(id, R.id.widget_on_off_btn))
        tap(id, R.id.widget_on_off_btn)
        assertEquals("stop", nextEvent())
    }

    @Test
    fun withNoWidgetPlacedATapStillAppliesAndNothingIsSent() {
        // onReceive is called directly with no widget placed, yet the mode is still applied.
        ModeWidgetProvider().onReceive(app, Intent("com.pelrevo.app.widget.ACTION_MODE_DIRECT"))
        assertEquals("direct", AppStates.mode.value)
        shadowOf(app).clearBroadcastIntents()
        runBlocking { RefreshTilesCoroutine(ServiceState.STOP)(this) }
        // With no widgets, the refresh sends no broadcast addressed to a component.
        assertEquals(emptyList<Intent>(), shadowOf(app).broadcastIntents.filter { it.component != null })
    }

    @Test
    fun badOrBlankConfigFallsBackToTheStateThenRule() {
        // An unparseable config falls back to the mode held in state.
        config("{not json")
        AppStates.mode.value = "direct"
        val id = placeMode()
        assertEquals("direct", selected(id))
        // A blank mode in the config, with no mode in state, falls back to rule. updateAllWidgets
        // redraws without any state change.
        config("""{"mode":" "}""")
        AppStates.mode.value = null
        ModeWidgetUpdater.updateAllWidgets()
        assertEquals("rule", selected(id))
    }
}
