/*
 * Serves as the remote side's result callback for a quick start, working like the invoke-action
 * callback but completing through ServiceGateway.completeQuickStart with the shared done flag and
 * job reference.
 */
package app.vpn.control

import android.os.RemoteException
import app.vpn.callback.ResultCallback
import com.pelrevo.app.common.formatString
import com.pelrevo.app.service.IAckInterface
import com.pelrevo.app.service.ICallbackInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job

// Collects the result chunks and completes the quick start with the last one.
internal class ChunkedStatusCallback(
    private val chunks: MutableList<ByteArray>,
    private val done: AtomicBoolean,
    private val ref: ObjectRef<Job?>,
    private val callback: ResultCallback
) : ICallbackInterface.Stub() {

    @Throws(RemoteException::class)
    override fun onResult(data: ByteArray?, isLast: Boolean, ack: IAckInterface?) {
        chunks.add(data ?: ByteArray(0))
        // The acknowledgement is sent for every chunk, including the last, before any joining
        // happens.
        ack?.onAck()
        if (isLast) {
            val result = chunks.formatString()
            ServiceGateway.completeQuickStart(done, ref, callback, result)
        }
    }
}
