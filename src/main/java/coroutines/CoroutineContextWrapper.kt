package coroutines

import continuations.InterceptableContinuation
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Passes each result straight on to completion, carrying [context].
 */
class CoroutineContextWrapper(completion: Continuation<Any?>, context: CoroutineContext) :
    InterceptableContinuation(completion, context) {
    override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
}
