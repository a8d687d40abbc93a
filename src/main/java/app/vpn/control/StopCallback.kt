package app.vpn.control

import com.pelrevo.app.service.IResultInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting stop once the service answers; later answers are ignored. */
internal class StopCallback(
    private val continuation: CancellableContinuation<Unit>
) : IResultInterface.Stub() {
    override fun onResult(result: Long) {
        if (continuation.isActive) continuation.resume(Unit)
    }
}
