package coroutines

import continuations.CreatableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Passes each result straight on to completion; for an empty context.
 */
class RestrictedCoroutine(completion: Continuation<Any?>) : CreatableCoroutine(completion) {
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
}
