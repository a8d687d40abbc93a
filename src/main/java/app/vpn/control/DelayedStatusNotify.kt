package app.vpn.control

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Completes the quick start with an empty result once the wait is over.
internal class DelayedStatusNotify(
    private val done: AtomicBoolean,
    private val ref: ObjectRef<Job?>,
    private val callback: (String) -> Unit
) {
    /**
     * Fallback after 150000 ms, that is 150 s: completes the quick start through the same path as
     * a reply, with an empty result.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(150000L)
        ServiceGateway.completeQuickStart(done, ref, callback, "")
    }
}
