package app.runnables

/** The value DependencyProvider yields for a kind it does not know. */
class DefaultService
