package E

/**
 * A stream record; c.a() is its stream use case.
 */
class R0_2(val c: Config) {
    fun interface Config {
        fun a(): Long
    }
}
