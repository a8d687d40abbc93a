package com.pelrevo.app.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.vpn.control.AppStates
import app.vpn.control.ServiceState
import app.vpn.control.VpnStateCoroutine
import app.widget.ModeWidgetUpdater
import com.pelrevo.app.common.GlobalState

/**
 * The mode widget: three mode buttons and a VPN toggle, drawn by ModeWidgetUpdater.
 */
class ModeWidgetProvider : AppWidgetProvider() {

    companion object {
        // Set by ModeWidgetUpdater.register once the three observers are added.
        @Volatile
        var registered = false

        // Each change redraws every placed mode widget.
        val serviceStateObserver: (ServiceState) -> Unit = { ModeWidgetUpdater.updateAllWidgets() }
        val modeObserver: (String?) -> Unit = { ModeWidgetUpdater.updateAllWidgets() }
        val toggleVisibleObserver: (Boolean?) -> Unit = { ModeWidgetUpdater.updateAllWidgets() }
    }

    // Redraws this provider's own widgets only: Robolectric hands an explicit APPWIDGET_UPDATE to
    // every receiver whose filter has that action, so ids of the on/off widget may arrive here.
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        ModeWidgetUpdater.updateAllWidgets()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast to the widget registers the observers once, so later changes redraw it.
        (ModeWidgetUpdater.instance ?: ModeWidgetUpdater(0).also { ModeWidgetUpdater.instance = it }).register()
        super.onReceive(context, intent)
        val mode = when (intent.action) {
            "com.pelrevo.app.widget.ACTION_MODE_RULE" -> "rule"
            "com.pelrevo.app.widget.ACTION_MODE_GLOBAL" -> "global"
            "com.pelrevo.app.widget.ACTION_MODE_DIRECT" -> "direct"
            "com.pelrevo.app.widget.ACTION_TOGGLE" -> {
                GlobalState.launch(VpnStateCoroutine())
                return
            }
            else -> return
        }
        // modeObserver redraws every placed mode widget.
        AppStates.mode.value = mode
    }
}
