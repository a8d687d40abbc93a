package app.vpn.control

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends while proxyUpdates is collected, passing each update to CallbackEmitter mode 2.
 */
suspend fun CoroutineScope.collectProxyUpdates() {
    val delegate = ServiceGateway.getServiceDelegate()
    val proxyUpdates = delegate.proxyUpdates
    val lambda = CallbackEmitter(mode = 2)
    proxyUpdates.collect(lambda)
}
