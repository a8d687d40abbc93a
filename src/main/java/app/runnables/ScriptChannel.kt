package app.runnables

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** A webview JavaScript channel, reaching Dart through its Pigeon api's registrar (TaskRunnable kind 0). */
interface ScriptChannel {
    val api: Api

    interface Api {
        val registrar: Registrar
    }

    interface Registrar {
        val instanceManager: InstanceManager
        val messenger: BinaryMessenger

        fun codec(): MessageCodec<Any?>
    }
}
