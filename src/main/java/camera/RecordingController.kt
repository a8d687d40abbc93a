package camera

/** Holds the active and the next recording, both guarded by [lock]. */
abstract class RecordingController {
    val lock = Any()
    var activeRecording: Any? = null
    var pendingRecording: Any? = null

    abstract fun startRecording(recording: Any)
}
