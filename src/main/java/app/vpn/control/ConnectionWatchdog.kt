/*
 * After 15 seconds, runs a single recovery if recovery is still armed and the VPN service does not
 * report CONNECTED.
 */
package app.vpn.control

import com.pelrevo.app.openvpn.OmenOpenVpnService
import app.vpn.bridge.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun connectionWatchdog() {
    delay(15000L)
    AppStates.mutex.withLock {
        if (!AppStates.recoveryArmed) return
        val status = OmenOpenVpnService.connectionStatus
        if (status.state == ConnectionState.CONNECTED) return
        // Clearing the flag before recovering means the same arming cannot recover twice.
        AppStates.recoveryArmed = false
        AppStates.recover()
    }
}
