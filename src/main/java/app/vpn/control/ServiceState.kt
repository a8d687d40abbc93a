package app.vpn.control

/** The core VPN's state: PENDING while a start is asked for and not yet confirmed. */
enum class ServiceState {
    START,
    PENDING,
    STOP,
}
