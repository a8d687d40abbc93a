package app.runnables

import io.flutter.plugin.common.MessageCodec
import java.nio.ByteBuffer

/**
 * The Pigeon codec the instance manager channels share, made on first use.
 */
object MessageCodecHolder {
    val codec: Lazy<MessageCodec<Any?>> = lazy {
        // The Flutter stand-in hands messages to handlers as objects, so this codec never encodes.
        object : MessageCodec<Any?> {
            override fun encodeMessage(message: Any?): ByteBuffer = throw UnsupportedOperationException()

            override fun decodeMessage(message: ByteBuffer?): Any? = throw UnsupportedOperationException()
        }
    }
}
