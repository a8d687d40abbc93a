/*
 * Holds a remote state with its start time, message and sequence number.
 */
package app.vpn.control

data class RemoteState(
    val state: String,
    val startedAt: Long,
    val message: String,
    val seq: Long,
)
