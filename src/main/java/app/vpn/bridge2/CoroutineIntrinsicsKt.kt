package app.vpn.bridge2

import continuations.CreatableCoroutine
import continuations.InterceptableContinuation
import coroutines.CoroutineContextWrapper
import coroutines.RestrictedCoroutine
import coroutines.RestrictedSuspendLambda
import coroutines.SuspendLambda
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Creates a coroutine from [block] with [receiver] that completes into [completion], without intercepting it.
 */
fun createCoroutine(
    block: (Any?, Continuation<Any?>) -> Any?,
    receiver: Continuation<Any?>,
    completion: Continuation<Any?>
): Continuation<Any?> {
    // Blocks that can create themselves build the coroutine directly. Other blocks are wrapped
    // around completion.
    return if (block is CreatableCoroutine) {
        block.create(receiver, completion)
    } else {
        val context: CoroutineContext = completion.context
        // EmptyCoroutineContext is a singleton, so the identity check is enough. An empty context
        // selects the restricted wrapper, and any other context is carried along.
        if (context === EmptyCoroutineContext) RestrictedSuspendLambda(block, completion, receiver)
        else SuspendLambda(completion, context, block, receiver)
    }
}

/**
 * Returns the intercepted form of [continuation], or [continuation] itself when it has none.
 */
fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> =
    ((continuation as? InterceptableContinuation)?.intercepted() ?: continuation)

/**
 * Runs [block] directly with [receiver], wrapping [continuation] to match its context.
 */
fun startCoroutineOrReturn(
    block: (Any?, Continuation<Any?>) -> Any?,
    receiver: Any?,
    continuation: Continuation<Any?>
): Any? {
    val context: CoroutineContext = continuation.context
    val completion: CreatableCoroutine =
        if (context === EmptyCoroutineContext) RestrictedCoroutine(continuation) else CoroutineContextWrapper(continuation, context)
    // The block runs on the caller's thread without interception. Its return value is passed
    // straight back.
    return block.invoke(receiver, completion)
}
