package app.vpn.control

/** A state the remote service pushed, as parsed from its state string. */
data class ConnectRequest(val state: ServiceState)
