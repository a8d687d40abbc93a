package y

/**
 * The placeholder use case for extensions.
 */
class u0_2
