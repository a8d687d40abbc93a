/*
 * Suspends the caller until a start-service call on the remote interface finishes, resuming
 * through a continuation-backed callback; an exception thrown while the call is issued resumes the
 * wait with that failure instead.
 */
package app.vpn.control

import com.pelrevo.app.service.IRemoteInterface
import com.pelrevo.app.service.models.VpnOptions
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AwaitRemoteCallCoroutine(
    private val options: VpnOptions,
    private val timeoutMs: Long
) {
    suspend operator fun invoke(remote: IRemoteInterface): Any? =
        suspendCancellableCoroutine { continuation ->
            val callback = ContinuationCallback(continuation)
            // Only exceptions thrown synchronously by invoke are caught here.
            runCatching {
                StartServiceAction(remote, options, timeoutMs).invoke(callback)
            }.exceptionOrNull()?.let { error ->
                // A failure of the call itself ends the wait, unless it is already over.
                if (continuation.isActive) {
                    continuation.resumeWith(Result.failure(error))
                }
            }
        }
}
