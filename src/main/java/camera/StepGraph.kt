/*
 * Takes steps one call at a time through handle.
 */
package camera

fun interface StepGraph {
    fun handle(step: GraphStep)
}
