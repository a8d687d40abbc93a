package E

/**
 * Camera info; b() is the sensor rotation in degrees.
 */
interface e0_2 {
    fun b(): Int
}
