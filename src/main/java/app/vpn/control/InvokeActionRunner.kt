/*
 * Sends an action request to the remote interface, wiring a chunk-collecting callback to the
 * shared list, done flag and job reference so the streamed reply completes the action and reaches
 * the given ResultCallback.
 */
package app.vpn.control

import app.vpn.callback.ResultCallback
import com.pelrevo.app.service.IRemoteInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job

internal class InvokeActionRunner(
    private val action: String,
    private val chunks: MutableList<ByteArray>,
    private val done: AtomicBoolean,
    private val ref: ObjectRef<Job?>,
    private val callback: ResultCallback
) {
    suspend operator fun invoke(remote: IRemoteInterface) {
        val resultCallback = ChunkedAckCallback(chunks, done, ref, callback)
        remote.invokeAction(action, resultCallback)
    }
}
