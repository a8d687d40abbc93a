package statusbus

import app.vpn.bridge.VpnStatus
import com.pelrevo.app.openvpn.OmenOpenVpnService

object StatusBus {
    /** Stores the status on the service and tells the listener, if one is set. */
    fun setStatus(status: VpnStatus) {
        OmenOpenVpnService.connectionStatus = status
        OmenOpenVpnService.instance?.invoke(status)
    }
}
