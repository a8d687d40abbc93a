package camera2

/** The state callback a scheduled reopen belongs to, and its camera. */
interface ReopenAttempt {
    val camera: Camera

    fun shouldForceOpen(): Boolean

    interface Camera {
        val state: DeviceState

        fun forceOpen(fromScheduledReopen: Boolean)

        fun open(fromScheduledReopen: Boolean)
    }
}
