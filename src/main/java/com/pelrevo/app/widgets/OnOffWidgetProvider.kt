package com.pelrevo.app.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.vpn.control.AppStates
import app.vpn.control.ServiceState
import app.vpn.control.VpnStateCoroutine
import com.pelrevo.app.R
import com.pelrevo.app.common.GlobalState

/**
 * The on/off widget: one button showing whether the VPN runs; a tap toggles it.
 */
class OnOffWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val icon = if (AppStates.serviceState.value == ServiceState.START) R.drawable.widget_toggle_running
        else R.drawable.widget_toggle_stopped
        val intent = Intent(context, OnOffWidgetProvider::class.java).setAction(ACTION_TOGGLE)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only this provider's own widgets: Robolectric hands an explicit APPWIDGET_UPDATE to every
        // receiver whose filter has that action, so ids of the mode widget may arrive here.
        for (widgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, OnOffWidgetProvider::class.java))) {
            val views = RemoteViews(context.packageName, R.layout.widget_on_off)
            views.setImageViewResource(R.id.widget_on_off_btn, icon)
            views.setOnClickPendingIntent(R.id.widget_on_off_btn, pendingIntent)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) GlobalState.launch(VpnStateCoroutine())
    }

    private companion object {
        // Its own action: Robolectric also hands an explicit broadcast to receivers whose filter
        // has its action, so sharing the mode widget's ACTION_TOGGLE would toggle twice.
        const val ACTION_TOGGLE = "com.pelrevo.app.widget.ACTION_ON_OFF_TOGGLE"
    }
}
