/*
 * Calls fetchTimestamp and then fetchDuration, each wrapped in runCatching so a failure in either
 * is discarded.
 */
package app.vpn.control

import kotlinx.coroutines.CoroutineScope

internal suspend fun retryJob(scope: CoroutineScope) {
    runCatching {
        ServiceGateway.fetchTimestamp()
    }
    runCatching {
        ServiceGateway.fetchDuration()
    }
}
