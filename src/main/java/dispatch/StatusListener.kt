package dispatch

import app.vpn.bridge.VpnStatus

/** The listener told of every status change of OmenOpenVpnService. */
typealias StatusListener = (VpnStatus) -> Unit
