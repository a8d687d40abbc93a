package app.runnables

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Handles the instance manager channels: kind 0 removes the strong reference to the identifier the
 * message's list opens with, kind 1 clears the manager. Either replies with a list holding null.
 */
class ReferenceHandler(val instanceManager: InstanceManager, val kind: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        if (kind == 0) {
            instanceManager.remove((message as List<*>)[0] as Long)
        } else {
            instanceManager.clear()
        }
        reply.reply(listOf(null))
    }
}
