package app.runnables

/** The Pigeon instance manager as the webview channels query it: whether an instance is registered. */
interface InstanceStore : InstanceManager {
    fun containsInstance(instance: Any?): Boolean
}
