package coroutines

import continuations.CreatableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs [block] with [receiver] on its first resume and hands its result to completion; for an empty context.
 */
class RestrictedSuspendLambda(
    val block: (Any?, Continuation<Any?>) -> Any?,
    completion: Continuation<Any?>,
    val receiver: Any?
) : CreatableCoroutine(completion) {
    private var label = 0

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                block(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
