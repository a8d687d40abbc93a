package services

/**
 * Hands out the registered service of a type.
 */
interface ServiceLocator {
    fun get(type: Class<*>): Any?
}
