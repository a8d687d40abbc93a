package providers

/**
 * The provider ModeWidgetUpdater creates as a service.
 */
class ProviderImpl
