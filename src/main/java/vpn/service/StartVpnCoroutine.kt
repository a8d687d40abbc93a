/*
 * Updates DNS when an address is set, waits until AppStates is ready, then replies with an empty
 * string.
 */
package vpn.service

import app.vpn.control.AppStates
import app.vpn.control.ServiceGateway

internal suspend fun ServicePlugin.startVpn(setting: StartVpnSetting, resultChannel: MethodResult) {
    // A null address becomes empty, so a null or blank address skips updateDns.
    val message = setting.address ?: ""
    if (!message.isBlank()) {
        ServiceGateway.updateDns(message)
    }
    AppStates.awaitReady()
    sendResult(resultChannel, "")
}
