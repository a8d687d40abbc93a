/*
 * A callback with no argument or result, run through update.
 */
package camera

fun interface StateUpdater {
    fun update()
}
