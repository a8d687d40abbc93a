/*
 * Ends a session: asks ServiceGateway for the duration, clears the start time and the active flag,
 * sets the service state to STOP and replies true.
 */
package vpn.service

import android.util.Log
import app.vpn.control.AppStates
import app.vpn.control.ServiceGateway
import app.vpn.control.ServiceState
import com.pelrevo.app.common.SavedParams

internal suspend fun ServicePlugin.stopService(resultChannel: MethodResult) {
    // A failure here is only logged, so the reset steps below still run.
    try {
        ServiceGateway.fetchDuration()
    } catch (e: Throwable) {
        Log.w("ServicePlugin", "stopService failed: ${e.message}")
    }
    AppStates.sessionStartMillis = 0L
    SavedParams.isVpnActive = false
    AppStates.serviceState.value = ServiceState.STOP
    sendResult(resultChannel, true)
}
