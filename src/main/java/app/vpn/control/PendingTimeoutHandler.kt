/*
 * Fifteen seconds after launch, acts only if the service is still PENDING: it then either clears
 * the pending state or restarts.
 */
package app.vpn.control

import android.util.Log
import com.pelrevo.app.common.SavedParams
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun pendingTimeoutHandler() {
    delay(15000L)
    if (AppStates.serviceState.value != ServiceState.PENDING) return
    Log.w("GlobalState", "PENDING timeout: Dart-delegated start unconfirmed")
    // If quick-start parameters are saved but the VPN is inactive, only the pending state is
    // reset.
    if (SavedParams.loadQuickStartParams() != null && !SavedParams.isVpnActive) {
        AppStates.mutex.withLock {
            // This is checked again under the lock because the state may have changed since the
            // unlocked check.
            if (AppStates.serviceState.value != ServiceState.PENDING) return
            AppStates.resetPending()
        }
        return
    }
    AppStates.restart()
}
