/*
 * Flattens a VpnStatus into a string-keyed map, with the state name lowercased.
 */
package app.vpn.bridge2

import app.vpn.bridge.VpnStatus

fun VpnStatus.toMap(): Map<String, Any?> = mapOf(
    "state" to state.name.lowercase(),
    "server" to server,
    "since" to connectedSince,
    "bytesIn" to bytesIn,
    "bytesOut" to bytesOut,
    "message" to message,
)
