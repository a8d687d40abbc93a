package app.vpn.control

private suspend fun stateTrigger(): Nothing {
    // This collection never completes, so only cancellation ends this coroutine.
    AppStates.serviceState.collect(CallbackEmitter.STATE_COLLECTOR)
}
