package services

/**
 * Creates a service from the dependencies a ServiceLocator hands out.
 */
interface ServiceFactory {
    fun create(locator: ServiceLocator): Any
}
