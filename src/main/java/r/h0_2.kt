package r

import android.hardware.camera2.CameraCharacteristics

/**
 * Holds a camera's characteristics as m; m.a(key) returns that characteristic.
 */
class h0_2(val m: Characteristics) {
    class Characteristics(private val characteristics: CameraCharacteristics) {
        fun <T> a(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
    }
}
