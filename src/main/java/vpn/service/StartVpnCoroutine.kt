package vpn.service

import app.vpn.control.AppStates
import app.vpn.control.ServiceGateway
import v1.ImageWriterHolder

internal suspend fun ServicePlugin.startVpn(setting: ImageWriterHolder, resultChannel: MethodResult) {
    val message = setting.address ?: ""
    // A null or blank address skips posting, but readiness is still awaited.
    if (!message.isBlank()) {
        ServiceGateway.postMessage(message)
    }
    AppStates.awaitReady()
    // Replies only after awaitReady returns.
    sendResult(resultChannel, "")
}
