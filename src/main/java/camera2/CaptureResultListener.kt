package camera2

import android.hardware.camera2.TotalCaptureResult

/** Returns true once it is done, so it is removed. */
fun interface CaptureResultListener {
    fun onCaptureResult(result: TotalCaptureResult): Boolean
}
