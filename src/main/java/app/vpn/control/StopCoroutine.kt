/*
 * Runs VpnManager.stop while holding VpnManager.mutex, serialising it with the start and toggle
 * coroutines.
 */
package app.vpn.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class StopCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VpnManager.mutex.withLock {
            VpnManager.stop()
        }
    }
}
