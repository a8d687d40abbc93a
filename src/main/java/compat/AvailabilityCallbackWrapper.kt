package compat

import android.hardware.camera2.CameraManager

/** Runs [callback]'s availability events on another executor. */
class AvailabilityCallbackWrapper(val callback: CameraManager.AvailabilityCallback)
