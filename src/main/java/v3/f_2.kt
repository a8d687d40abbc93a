package v3

import android.graphics.Rect

/**
 * A barcode: a.L() is its raw value, b its bounding box.
 */
class f_2(val a: Source, val b: Rect?) {
    fun interface Source {
        fun L(): String?
    }
}
