/*
 * Tunnel states; AppStates.publish maps CONNECTED to START, CONNECTING to PENDING, others to STOP.
 */
package app.vpn.bridge

enum class ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    ERROR,
}
