/*
 * Single-method sink, so Kotlin lambdas can be passed as receivers.
 */
package core

fun interface Receiver {
    fun receive(item: Any)
}
