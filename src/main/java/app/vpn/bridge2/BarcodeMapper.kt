package app.vpn.bridge2

/**
 * toMap(barcode) is the map of a barcode that the Flutter side receives.
 */
object BarcodeMapper {
    fun toMap(barcode: v3.f_2): Map<String, Any?> = mapOf("rawValue" to barcode.a.L())
}
