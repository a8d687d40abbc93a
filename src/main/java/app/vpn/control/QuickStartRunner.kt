/*
 * Starts the remote quick start with the profile, server and token, passing a callback that
 * gathers the chunked status result and completes the quick start, plus a VoidCallbackAdapter
 * built on the given channel.
 */
package app.vpn.control

import app.vpn.bridge.ActionNotifier
import app.vpn.callback.ResultCallback
import com.pelrevo.app.service.IRemoteInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job

internal class QuickStartRunner(
    private val profile: String,
    private val server: String,
    private val token: String,
    private val chunks: MutableList<ByteArray>,
    private val done: AtomicBoolean,
    private val ref: ObjectRef<Job?>,
    private val callback: ResultCallback,
    private val channel: ActionNotifier
) {
    suspend operator fun invoke(remote: IRemoteInterface) {
        remote.quickStart(profile, server, token, ChunkedStatusCallback(chunks, done, ref, callback), VoidCallbackAdapter(channel))
    }
}
