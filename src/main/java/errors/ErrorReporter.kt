package errors

/**
 * Takes an exception a caller caught and reports it.
 */
interface ErrorReporter {
    fun report(e: Exception)
}
