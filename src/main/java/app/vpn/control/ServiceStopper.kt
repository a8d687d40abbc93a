/*
 * Turns the callback-based stopService call into a suspending call that StopCallback resumes.
 */
package app.vpn.control

import com.pelrevo.app.service.IRemoteInterface
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

suspend fun stopVpnService(service: IRemoteInterface) {
    return suspendCancellableCoroutine {
        val cb = StopCallback(it)
        runCatching {
            service.stopService(cb)
        }.onFailure { throwable ->
            if (it.isActive) {
                it.resumeWithException(throwable)
            }
        }
    }
}
