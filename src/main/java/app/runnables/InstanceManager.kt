package app.runnables

/**
 * The native side's table of instances shared with Dart, as the instance manager channels reach it.
 */
interface InstanceManager {
    fun remove(identifier: Long)

    fun clear()
}
