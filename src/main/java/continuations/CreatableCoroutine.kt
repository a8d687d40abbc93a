package continuations

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A coroutine step that resumes [completion] with what [invokeSuspend] returns, unless it suspended.
 */
abstract class CreatableCoroutine(val completion: Continuation<Any?>) : Continuation<Any?> {
    abstract fun invokeSuspend(result: Result<Any?>): Any?

    /** Builds a fresh coroutine of this block for [value]; only blocks that can create themselves override it. */
    open fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result)
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion.resumeWith(outcome)
    }
}
