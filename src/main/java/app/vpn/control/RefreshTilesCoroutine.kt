/*
 * Updates VpnManager's shared state value first, then, for any state other than PENDING, cancels
 * the pending job and refreshes the system UI: the tile service is asked to start listening, and
 * each widget provider with placed widgets gets an update broadcast. Each refresh step sits in its
 * own runCatching, so a failure in one does not skip the other.
 */
package app.vpn.control

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.services.FlClashXTileService
import com.pelrevo.app.widgets.ModeWidgetProvider
import com.pelrevo.app.widgets.OnOffWidgetProvider
import kotlinx.coroutines.CoroutineScope

// Publishes the new state and, once it is settled, refreshes the quick settings tile and the widgets.
internal class RefreshTilesCoroutine(
    private val state: ServiceState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        VpnManager.mutableState.value = state
        if (state != ServiceState.PENDING) {
            // Cancelling here ends any pending wait once a settled state arrives; a PENDING state
            // leaves that job running.
            VpnManager.pendingJob?.cancel(null)
            runCatching {
                val application: Application = GlobalState.application
                TileService.requestListeningState(
                    application,
                    ComponentName(application, FlClashXTileService::class.java)
                )
            }
            runCatching {
                val application: Context = GlobalState.application
                val manager = AppWidgetManager.getInstance(application)
                val providers = arrayOf(OnOffWidgetProvider::class.java, ModeWidgetProvider::class.java)
                for (provider in providers) {
                    val appWidgetIds = manager.getAppWidgetIds(ComponentName(application, provider))!!
                    // A provider with no placed widgets gets no broadcast.
                    if (appWidgetIds.isNotEmpty()) {
                        val intent = Intent(application, provider)
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                        application.sendBroadcast(intent)
                    }
                }
            }
        }
    }
}
