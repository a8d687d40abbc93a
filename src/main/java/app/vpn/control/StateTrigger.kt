package app.vpn.control

import kotlinx.coroutines.CoroutineScope

private suspend fun stateTrigger(): Nothing {
    // This collection never completes, so only cancellation ends this coroutine.
    AppStates.serviceState.collect(CallbackEmitter.STATE_COLLECTOR)
}

/** Launched by the Application: each service state reaches RefreshTilesCoroutine. */
internal class StateTrigger : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        stateTrigger()
    }
}
