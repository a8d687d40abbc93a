/*
 * A state machine in label: 0 runs block, 1 returns the value block resumed it with, and any later
 * resume throws, which completion receives as a failure.
 */
package coroutines

import continuations.InterceptableContinuation
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Runs [block] with [receiver] on its first resume and hands its result to completion, in [context].
 */
class SuspendLambda(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    val block: (Any?, Continuation<Any?>) -> Any?,
    val receiver: Any?
) : InterceptableContinuation(completion, context) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                // block gets this as its continuation, so a suspended block later resumes it into
                // label 1.
                block(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
