package completers

/** Completes a future from a callback, with a value or an exception. */
interface ResultCompleter {
    fun set(value: Any?): Boolean

    fun setException(error: Throwable): Boolean
}
