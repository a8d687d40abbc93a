package app.vpn.control

import com.pelrevo.app.service.IResultInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting start with the long the service answers; later answers are ignored. */
internal class ContinuationCallback(
    private val continuation: CancellableContinuation<Any?>
) : IResultInterface.Stub() {
    override fun onResult(result: Long) {
        if (continuation.isActive) continuation.resume(result)
    }
}
