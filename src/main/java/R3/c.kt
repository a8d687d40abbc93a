package R3

/**
 * The scanner's detection speed.
 */
enum class c {
    NO_DUPLICATES
}
