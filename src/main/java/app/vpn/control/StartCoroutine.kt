/*
 * Runs VpnManager.start while holding VpnManager.mutex, serialising it with the stop and toggle
 * coroutines.
 */
package app.vpn.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class StartCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VpnManager.mutex.withLock {
            VpnManager.start()
        }
    }
}
