package results

import java.util.concurrent.Executor

/** A result that completes later: [value] once complete, listeners run on completion. */
interface AsyncResult {
    val value: Any?

    fun addListener(listener: Runnable, executor: Executor)
}
