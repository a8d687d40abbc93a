package app.vpn.control

/** What was last asked of the VPN: started or stopped. */
enum class ToggleAction {
    START,
    STOP,
}
