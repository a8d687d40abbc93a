/*
 * Single-method callback for a state change; state may be null.
 */
package listeners

fun interface StateListener {
    fun onStateChanged(state: Any?)
}
