package app.runnables

/** The value DependencyProvider kind 6 yields, itself selected by kind. */
class SettingsProvider(val kind: Int)
