package checks

object Checks {
    /** Throws IllegalStateException with [message] when [expression] is false. */
    fun checkState(message: String?, expression: Boolean) {
        if (!expression) throw IllegalStateException(message)
    }
}
