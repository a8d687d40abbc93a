package presence

import camera.CameraDescriptor
import compat.CameraManagerWrapper

/** Tracks which cameras are present; update gets the new list, or the error that stopped the query. */
interface CameraPresenceSource {
    val cameraManager: CameraManagerWrapper

    fun update(cameras: List<CameraDescriptor>?, error: Throwable?)
}
