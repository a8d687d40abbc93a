package errors

/** Builds the error a Pigeon channel reports to Dart. */
object ErrorFactory {
    fun create(code: String, message: String?, details: Any?): ChannelError = ChannelError(code, message, details)
}

class ChannelError(val code: String, message: String?, val details: Any?) : RuntimeException(message)
