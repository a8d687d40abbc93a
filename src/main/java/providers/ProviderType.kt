package providers

/**
 * The dependency a ProviderImpl is created with.
 */
interface ProviderType
