/*
 * Handles values emitted by a flow, with the constructor mode choosing the handling: mode 0 casts
 * the value to a ServiceState and refreshes tiles on the main thread, mode 1 passes a non-null
 * connect request to AppStates under its mutex, and any other mode registers the shared state
 * callback on a remote interface.
 */
package app.vpn.control

import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.service.IRemoteInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CallbackEmitter(private val mode: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val state = value as ServiceState
                withContext(Dispatchers.Main) { RefreshTilesCoroutine(state)(this) }
            }
            1 -> handleConnect(value as ConnectRequest?)
            else -> {
                val remote = value as IRemoteInterface?
                remote?.runCatching { registerStateCallback(ServiceGateway.stateCallback) }
                    ?.onFailure { GlobalState.log("registerStateCallback failed: ${it.message}") }
            }
        }
    }

    private suspend fun handleConnect(request: ConnectRequest?) {
        if (request == null) return
        AppStates.mutex.withLock { AppStates.connectRequest(request, isUiInitiated = true) }
    }

    companion object {
        val STATE_COLLECTOR = CallbackEmitter(0)
        val REQUEST_COLLECTOR = CallbackEmitter(1)
    }
}
