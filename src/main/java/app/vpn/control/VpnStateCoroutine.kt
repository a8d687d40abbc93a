/*
 * Decides between start and stop while holding VpnManager.mutex, so the checks and the resulting
 * call happen as one step relative to the start and stop coroutines.
 */
package app.vpn.control

import app.vpn.bridge.ConnectionState
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.openvpn.OmenOpenVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class VpnStateCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VpnManager.mutex.withLock {
            // Starts when nothing is active, connecting or starting; stops otherwise.
            if (!SavedParams.isVpnActive) {
                val state = OmenOpenVpnService.connectionStatus.state
                if (state != ConnectionState.CONNECTING &&
                    state != ConnectionState.CONNECTED &&
                    VpnManager.state.value != ServiceState.START
                ) {
                    VpnManager.start()
                    // Returning from the lock block skips the stop below.
                    return@withLock
                }
            }
            VpnManager.stop()
        }
    }
}
