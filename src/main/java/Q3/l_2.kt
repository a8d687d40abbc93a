package Q3

/**
 * The scanner: r its detection speed, l the last scanned IDs, p the scan window as fractions
 * [left, top, right, bottom], h the camera, t whether an image is returned, c_2 the callback
 * taking (barcodes, image bytes, width, height).
 */
class l_2(
    val r: R3.c?,
    var l: Set<String>?,
    val p: List<Float>?,
    val h: Camera?,
    val t: Boolean,
    val c_2: (List<Map<String, Any?>>, ByteArray?, Int?, Int?) -> Unit
) {
    fun interface Camera {
        fun a(): Any?
    }
}
