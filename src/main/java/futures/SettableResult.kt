package futures

import results.AsyncResult
import java.util.concurrent.Executor

/**
 * A result completed once from outside: [value] stays null until it is set, holds CancelledState once
 * cancelled, and each listener runs on its executor when it completes (at once if already complete).
 */
class SettableResult : AsyncResult {
    @Volatile
    override var value: Any? = null
        private set
    private var done = false
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    fun set(result: Any?): Boolean = complete(result)

    fun cancel(mayInterruptIfRunning: Boolean): Boolean = complete(CancelledState())

    /** Completes with [future]'s value once [future] completes. */
    fun setFuture(future: AsyncResult): Boolean {
        if (done) return false
        future.addListener({ complete(future.value) }, Runnable::run)
        return true
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        val now = synchronized(this) { done || !listeners.add(listener to executor) }
        if (now) executor.execute(listener)
    }

    private fun complete(result: Any?): Boolean {
        val toRun = synchronized(this) {
            if (done) return false
            done = true
            value = result
            ArrayList(listeners).also { listeners.clear() }
        }
        for ((listener, executor) in toRun) executor.execute(listener)
        return true
    }
}
