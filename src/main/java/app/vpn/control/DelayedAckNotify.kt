package app.vpn.control

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Completes the action with an empty result once the wait is over.
internal class DelayedAckNotify(
    private val done: AtomicBoolean,
    private val ref: ObjectRef<Job?>,
    private val callback: (String) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Fallback after 150000 ms, that is 150 s: completes the action through the same path as a
        // reply, with an empty result.
        delay(150000L)
        ServiceGateway.completeInvokeAction(done, ref, callback, "")
    }
}
