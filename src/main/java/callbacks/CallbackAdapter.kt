package callbacks

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Hands Dart's reply to a message sent on a Pigeon channel on to [callback]; kind 15 is the reply to
 * JavaScriptChannel.postMessage.
 */
class CallbackAdapter(val callback: (Any?) -> Any?, val kind: Int) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {
        callback(reply)
    }
}
