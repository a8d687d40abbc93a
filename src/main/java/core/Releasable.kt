/*
 * Single-method hook that frees a resource, usable as a lambda.
 */
package core

fun interface Releasable {
    fun release()
}
