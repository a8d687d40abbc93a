package app.vpn.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class StartCoroutine {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The shared mutex keeps a start from overlapping a stop or toggle.
        VpnManager.mutex.withLock {
            VpnManager.start()
        }
    }
}
