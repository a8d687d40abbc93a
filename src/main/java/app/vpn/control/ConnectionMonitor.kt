package app.vpn.control

import app.vpn.bridge.ConnectionState
import app.vpn.bridge.VpnStatus
import kotlinx.coroutines.sync.withLock

internal suspend fun connectionMonitor(status: VpnStatus) {
    // Same lock as the watchdog's flag check.
    AppStates.mutex.withLock {
        AppStates.publish(status)

        // Once connected, the recovery flag is cleared.
        if (status.state == ConnectionState.CONNECTED) {
            AppStates.recoveryArmed = false
        }

        // An error while the flag is set triggers a single recovery.
        if (status.state == ConnectionState.ERROR && AppStates.recoveryArmed) {
            // Cleared first so a repeated ERROR can't trigger a second recovery.
            AppStates.recoveryArmed = false
            AppStates.recover()
        }
    }
}
