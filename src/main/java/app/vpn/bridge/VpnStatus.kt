package app.vpn.bridge

/**
 * Connection snapshot for Flutter; byte counters default to zero and every field except state
 * defaults to null.
 */
data class VpnStatus(
    val state: ConnectionState,
    val server: String? = null,
    val connectedSince: Long? = null,
    val bytesIn: Long = 0L,
    val bytesOut: Long = 0L,
    val message: String? = null
) {
    override fun toString(): String =
        "Status(state=$state, server=$server, since=$connectedSince, bytesIn=$bytesIn, bytesOut=$bytesOut, message=$message)"
}
