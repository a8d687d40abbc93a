/*
 * Exercises the coroutine helpers createCoroutine, startCoroutineOrReturn and intercepted. Each
 * test passes sink continuations that store the completed value in got, so the test can read what
 * reached the completion.
 */
package app.vpn.bridge2

import continuations.CreatableCoroutine
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class CoroutineIntrinsicsKtTest {
    private var got: Any? = null
    /**
     * getOrThrow rethrows a failed result, so an exception in a block fails the test instead of
     * being stored in got.
     */
    private fun sink(ctx: CoroutineContext) = Continuation<Any?>(ctx) { got = it.getOrThrow() }

    class Own(done: Continuation<Any?>) : CreatableCoroutine(done), (Any?, Continuation<Any?>) -> Any? {
        override val context get() = EmptyCoroutineContext
        override fun invokeSuspend(result: Result<Any?>) = null
        override fun invoke(r: Any?, c: Continuation<Any?>) = null
        override fun create(value: Any?, completion: Continuation<Any?>) = completion
    }

    @Test
    fun createAndStartRunTheBlockInTheCallersContext() {
        val go = Result.success<Any?>(Unit)
        for (ctx in listOf(EmptyCoroutineContext, CoroutineName("n"))) {
            val done = sink(ctx)
            // The block gets the second argument as r and a continuation whose context is the
            // completion's, so the completion receives listOf(done, ctx).
            createCoroutine({ r, c -> listOf(r, c.context) }, done, done).resumeWith(go)
            assertEquals(listOf(done, ctx), got)
            // A block that returns COROUTINE_SUSPENDED delivers nothing when started; the second
            // resumeWith then passes 5 straight to the completion.
            createCoroutine({ _, _ -> COROUTINE_SUSPENDED }, done, done).run { resumeWith(go); resumeWith(Result.success(5)) }
            assertEquals(5, got)
            assertEquals("x", startCoroutineOrReturn({ r, _ -> r }, "x", done))
            startCoroutineOrReturn({ _, c -> c.resumeWith(Result.success(c.context)) }, 0, done)
            assertEquals(ctx, got)
        }
        // For a CreatableCoroutine, createCoroutine returns whatever create gives back, which here
        // is the completion itself.
        sink(EmptyCoroutineContext).let { assertSame(it, createCoroutine(Own(it), it, it)) }
    }

    @Test
    fun interceptedWrapsOnceThroughTheInterceptor() {
        val co = createCoroutine({ _, _ -> null }, sink(EmptyCoroutineContext), sink(Dispatchers.Unconfined))
        // co takes its context from the Dispatchers.Unconfined completion, so intercepted wraps it
        // once and returns the same wrapper on later calls, while a plain sink comes back
        // unchanged.
        assertNotSame(co, intercepted(co))
        assertSame(intercepted(co), intercepted(co))
        sink(co.context).let { assertSame(it, intercepted(it)) }
    }
}
