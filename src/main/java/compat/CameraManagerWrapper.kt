package compat

fun interface CameraManagerWrapper {
    /** Throws CameraAccessFailure when the camera service cannot be reached. */
    fun getCameraIdList(): Array<String>
}
