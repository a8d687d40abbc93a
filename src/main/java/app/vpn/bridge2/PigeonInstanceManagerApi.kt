/*
 * Wires two Pigeon instance manager messages from Flutter to native handlers. setUp creates one
 * BasicMessageChannel per message name on the same messenger and codec. It then either attaches a
 * ReferenceHandler bound to the given manager or detaches the handler when none is given. Calling
 * setUp again replaces the handlers on those names.
 */
package app.vpn.bridge2

import app.runnables.InstanceManager
import app.runnables.MessageCodecHolder
import app.runnables.ReferenceHandler
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Registers the handlers of the Pigeon instance manager channels.
 */
object PigeonInstanceManagerApi {
    /**
     * Sets up the `removeStrongReference` and `clear` channels on [binaryMessenger];
     * a null [instanceManager] removes their handlers.
     */
    fun setUp(binaryMessenger: BinaryMessenger, instanceManager: InstanceManager?) {
        // Both channels share this one codec, so messages on either name are encoded the same way.
        val codec: MessageCodec<Any?> =
            MessageCodecHolder.codec.value
        var channel =
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                codec,
                null
            )
        // The two handlers wrap the same manager and differ only in their second argument.
        if (instanceManager != null) {
            channel.setMessageHandler(
                ReferenceHandler(
                    instanceManager,
                    0
                )
            )
        } else {
            // Passing null unregisters the handler, so a teardown call stops messages reaching a
            // released manager.
            channel.setMessageHandler(null)
        }
        // Reusing the variable leaves the first channel's handler registered on the messenger.
        channel =
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear",
                codec,
                null
            )
        if (instanceManager != null) {
            channel.setMessageHandler(
                ReferenceHandler(
                    instanceManager,
                    1
                )
            )
        } else {
            channel.setMessageHandler(null)
        }
    }
}
