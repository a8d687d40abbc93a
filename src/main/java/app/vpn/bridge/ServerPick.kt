package app.vpn.bridge

/**
 * Pairs a server with its config; toString prints both in full.
 */
data class ServerPick(val server: String, val config: String) {
    override fun toString(): String = "Pick(server=$server, config=$config)"
}
