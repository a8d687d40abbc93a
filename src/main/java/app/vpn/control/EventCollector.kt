package app.vpn.control

import android.os.RemoteException
import com.pelrevo.app.common.formatString
import com.pelrevo.app.service.IAckInterface
import com.pelrevo.app.service.IEventInterface
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

// Collects the chunks of each event by id and hands on the whole event after its last chunk.
internal class EventCollector(
    private val events: ConcurrentHashMap<String, MutableList<ByteArray>>,
    private val handler: (String) -> Unit
) : IEventInterface.Stub() {

    @Throws(RemoteException::class)
    override fun onEvent(id: String, data: ByteArray?, isLast: Boolean, ack: IAckInterface?) {
        // Each id gets its own list; the list is synchronized because binder calls may arrive on
        // several threads.
        val chunks = events.getOrPut(id) { Collections.synchronizedList(ArrayList()) }
        chunks.add(data ?: ByteArray(0))
        ack?.onAck()
        if (isLast) {
            val result = chunks.formatString()
            handler(result)
            // Dropping the id after its last chunk lets a later event reuse that id with a fresh,
            // empty list.
            events.remove(id)
        }
    }
}
