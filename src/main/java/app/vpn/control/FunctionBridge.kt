/*
 * Runs a one-argument callback chosen by kind. Kind 0 hands a String to
 * ServiceGateway.messageListener if one is set. Kind 1 turns an IBinder into an IRemoteInterface
 * proxy. Kinds 5 and up return null.
 */
package app.vpn.control

import android.os.IBinder
import com.pelrevo.app.common.ServiceDelegate
import com.pelrevo.app.service.IRemoteInterface

// Single-argument callbacks, selected by kind.
class FunctionBridge(val kind: Int) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> {
                // A non-String argument throws ClassCastException.
                val message = result as String
                ServiceGateway.messageListener?.invoke(message)
                return Unit
            }
            1 -> return IRemoteInterface.Stub.asInterface(result as IBinder)
            2 -> return result as? L4.s_2
            3 -> return S.g.b
            4 -> return ServiceDelegate.onMessage(result as String)
            5 -> return null
            6 -> return null
            7 -> return null
            else -> return null
        }
    }
}
