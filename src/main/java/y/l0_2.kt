package y

/**
 * A camera image: Y is its width, X its height; close() releases it.
 */
interface l0_2 {
    val X: Int
    val Y: Int
    fun close()
}
