package E

/**
 * Camera info; b() is the sensor rotation in degrees.
 */
fun interface e0_2 {
    fun b(): Int
}
