package app.vpn.control

import kotlinx.coroutines.CoroutineScope

private suspend fun shutdownTrigger(): Nothing {
    // This collection never completes, so only cancellation ends this coroutine.
    ServiceGateway.connectRequests.collect(CallbackEmitter.REQUEST_COLLECTOR)
}

/** Launched by the Application: each connect request reaches AppStates.connectRequest. */
internal class ShutdownTrigger : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        shutdownTrigger()
    }
}
