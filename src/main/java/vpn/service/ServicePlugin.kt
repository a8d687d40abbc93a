/*
 * Bridges Dart's calls on the "service" method channel to ServiceGateway and to suspend helpers
 * such as startVpn and quickStart, and sends events back on the same channel. Each call runs in a
 * coroutine on one IO scope, and each answer goes through one main-looper Handler.
 * onAttachedToEngine must run first, since it creates the channel that sendEvent reads;
 * onDetachedFromEngine stops new calls and cancels running ones.
 */
package vpn.service

import android.os.Handler
import android.os.Looper
import app.vpn.control.ServiceGateway
import app.vpn.control.SetStateAction
import app.vpn.control.StartListenerAction
import app.vpn.control.StopListenerAction
import app.vpn.control.stopVpnService
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.service.IRemoteInterface
import com.pelrevo.app.service.models.NotificationParams
import com.pelrevo.app.service.models.VpnOptions
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The "service" channel: Dart's calls to the core VPN's RemoteService, and the events sent back
 * to Dart. Replies and events go out on the main thread.
 */
class ServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * SupervisorJob keeps one failed call from cancelling its siblings or the scope;
     * Dispatchers.IO keeps blocking gateway calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Flutter expects channel replies and invokeMethod on the platform thread, so every outgoing
     * message is posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var channel: MethodChannel

    internal val quickSettingsEvents get() = ServiceGateway.quickSettingsEvents

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "service").also { it.setMethodCallHandler(this) }
        scope.launch { collectEvents() }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // cancelChildren stops running calls and the event collection launched on attach but
        // leaves the SupervisorJob active, so a later attach can launch on this scope again.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * The first five methods launch helpers that answer result themselves; the rest go through
     * reply, whose blocks must yield a Result, so gateway calls returning plain values are wrapped
     * in runCatching.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startVpn" -> scope.launch { startVpn(StartVpnSetting(call.argument("address")), result) }
            "stopService" -> scope.launch { stopService(result) }
            "quickStart" -> scope.launch {
                quickStart(call.argument("profile")!!, call.argument("server")!!, call.argument("token")!!, result)
            }
            "updateNotificationParams" -> scope.launch {
                updateNotificationParams(result, NotificationParams(call.argument("title")))
            }
            "prepare" -> scope.launch {
                prepare()
                sendResult(result, null)
            }
            "invokeAction" -> reply(result) { ServiceGateway.invokeAction(call.arguments()!!) }
            "setEventListener" -> reply(result) {
                // Passing false removes the listener; any other argument, null included, installs
                // one that forwards each event to Dart as an "event" call.
                ServiceGateway.setEventListener(if (call.arguments == false) null else { event -> sendEvent("event", event) })
            }
            "getTraffic" -> reply(result) { runCatching { ServiceGateway.fetchTraffic() } }
            "getTotalTraffic" -> reply(result) { runCatching { ServiceGateway.fetchTotalTraffic() } }
            "getCurrentProfileName" -> reply(result) { runCatching { ServiceGateway.fetchCurrentProfileName() } }
            "getAndroidVpnOptions" -> reply(result) { ServiceGateway.fetchAndroidVpnOptions() }
            "setState" -> reply(result) { runAction(SetStateAction(call.arguments(), null)) }
            "setCrashlytics" -> reply(result) { ServiceGateway.setCrashlytics(call.arguments()!!) }
            "takeCrashReports" -> reply(result) { runCatching { GlobalState.takeCrashReports() } }
            "updateDns" -> reply(result) { ServiceGateway.updateDns(call.arguments()!!) }
            "startListener" -> reply(result) { runAction(StartListenerAction(2, null)) }
            "stopListener" -> reply(result) { runAction(StopListenerAction(2, null)) }
            "startService" -> reply(result) {
                // Dart ints arrive as Integer or Long depending on size, hence Number; a missing
                // timeout throws inside runCatching and is answered as an error.
                runCatching { ServiceGateway.startService(VpnOptions.fromJson(call.argument("options")), call.argument<Number>("timeout")!!.toLong()) }
            }
            "stop" -> reply(result) { ServiceGateway.runGuarded({ stopVpnService(it) }, null) }
            else -> result.notImplemented()
        }
    }

    fun sendEvent(method: String, arguments: Any?) {
        handler.post { channel.invokeMethod(method, arguments) }
    }

    internal fun sendResult(result: MethodResult, value: Any?) {
        handler.post { result.success(value) }
    }

    // A failure is answered as an error with its message; Unit is answered as null.
    private fun reply(result: MethodResult, block: suspend () -> Result<Any?>) {
        // Both outcomes are posted to the main thread; a failure goes out with code "SERVICE" and
        // no details, and Result.success(5) answers 5.
        scope.launch {
            block().fold(
                { sendResult(result, it.takeIf { it != Unit }) },
                { handler.post { result.error("SERVICE", it.message, null) } }
            )
        }
    }

    /**
     * Hands the action to ServiceGateway.runGuarded as a suspend function of IRemoteInterface,
     * with null as the second argument, and returns its Result for reply to answer.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun runAction(action: Any): Result<Any?> =
        ServiceGateway.runGuarded(action as suspend (IRemoteInterface) -> Any?, null)
}
