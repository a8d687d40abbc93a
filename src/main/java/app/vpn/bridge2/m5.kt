package app.vpn.bridge2

/**
 * b(barcode) is the map of a barcode that the Flutter side receives.
 */
object m5 {
    fun b(face: v3.f_2): Map<String, Any?> = mapOf("rawValue" to face.a.L())
}
