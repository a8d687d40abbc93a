package vpn.service

import android.util.Log
import app.vpn.bridge.ActionNotifier
import app.vpn.control.ServiceGateway

internal suspend fun ServicePlugin.quickStart(profileName: String, serverAddress: String, authToken: String, resultChannel: MethodResult) {
    val result = ServiceGateway.quickStart(
        profileName, serverAddress, authToken,
        ActionNotifier(this, ActionNotifier.ActionType.QUICK_START),
        object : NativeCallback.Stub() {
            // Both callbacks are empty, so service stop and reset are ignored here.
            override fun onServiceStop() {
            }

            override fun onServiceReset() {
            }
        }
    )
    // A failure is only logged and not rethrown: resultChannel gets the reply, or null after a failure.
    val e = result.exceptionOrNull()
    if (e != null) {
        Log.w("ServicePlugin", "quickStart failed: ${e.message}")
    }
    sendResult(resultChannel, result.getOrNull())
}
