package app.vpn.control

private suspend fun shutdownTrigger(): Nothing {
    // This collection never completes, so only cancellation ends this coroutine.
    ServiceGateway.scope.collect(CallbackEmitter.REQUEST_COLLECTOR)
}
