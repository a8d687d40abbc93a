package clock

/**
 * A source of the current wall-clock time.
 */
interface TimeProvider {
    fun currentTimeMillis(): Long
}
