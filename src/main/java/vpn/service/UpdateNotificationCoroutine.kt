package vpn.service

import android.util.Log
import com.pelrevo.app.service.models.NotificationParams
import app.vpn.control.ServiceGateway

internal suspend fun ServicePlugin.updateNotificationParams(resultChannel: MethodResult, params: NotificationParams) {
    try {
        ServiceGateway.updateNotificationParams(params)
    } catch (e: Throwable) {
        Log.w("ServicePlugin", "updateNotificationParams failed: ${e.message}")
    }
    // Reports true even when updateNotificationParams threw. That error is only logged.
    sendResult(resultChannel, true)
}
