package continuations

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine step carrying its own [context], whose interceptor wraps it once, on first request.
 */
abstract class InterceptableContinuation(
    completion: Continuation<Any?>,
    override val context: CoroutineContext
) : CreatableCoroutine(completion) {
    private var intercepted: Continuation<Any?>? = null

    fun intercepted(): Continuation<Any?> =
        intercepted ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }
}
