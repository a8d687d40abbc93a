/*
 * Connects Flutter to the OpenVPN service through a method channel for start, stop, status and
 * native-executable checks, and an event channel that streams status maps. A start call first asks
 * the controller for VPN permission and passes a ResultCallback of kind 0, which answers the call
 * later. While Flutter listens, stateListener is installed as OmenOpenVpnService.instance, so
 * service updates reach dispatch, which posts them to the main thread. Cancel and detach clear
 * that instance only if it is still this listener, drop pending posts and forget the sink.
 */
package app.vpn.bridge

import android.os.Handler
import android.os.Looper
import com.pelrevo.app.FlClashXApplication
import com.pelrevo.app.openvpn.OmenOpenVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import vpn.service.VpnController
import app.vpn.bridge2.PelreVoHelper
import app.vpn.bridge2.toMap
import java.io.File

class OpenVpnPlugin(
    val controller: VpnController
) : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set only in onAttachedToEngine, so detaching before attaching throws.
     */
    lateinit var channel: MethodChannel
    lateinit var events: EventChannel
    /**
     * Null while nobody listens; dispatch then drops updates.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Event sinks must be called on the platform thread, hence the main looper.
     */
    val handler = Handler(Looper.getMainLooper())

    // Forwards status updates from the service to the Flutter event stream.
    val stateListener: (VpnStatus) -> Unit = { status -> dispatch(status) }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "omen/openvpn").also { it.setMethodCallHandler(this) }
        events = EventChannel(binding.binaryMessenger, "omen/openvpn/status").also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // The identity check leaves alone a listener that some other owner installed.
        if (OmenOpenVpnService.instance === stateListener) OmenOpenVpnService.instance = null
        handler.removeCallbacksAndMessages(null)
        eventSink = null
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
        // Replaces any listener installed before, so only the latest subscriber gets updates.
        OmenOpenVpnService.instance = stateListener
        // The current status is sent at once, so a new listener does not wait for the next change.
        sink.success(OmenOpenVpnService.connectionStatus.toMap())
    }

    override fun onCancel(arguments: Any?) {
        if (OmenOpenVpnService.instance === stateListener) OmenOpenVpnService.instance = null
        handler.removeCallbacksAndMessages(null)
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = FlClashXApplication.getAppContext()
        when (call.method) {
            "start" -> {
                val config = call.argument<String>("config")
                // A missing server becomes an empty string, while a missing or blank config is
                // rejected before any permission request.
                val server = call.argument<String>("server").orEmpty()
                if (config.isNullOrBlank()) {
                    result.error("NO_CONFIG", "missing config", null)
                    return
                }
                // The result is not answered here; the callback answers it with the permission
                // outcome.
                controller.requestVpnPermission(ResultCallback(ctx, server, config, result, 0))
            }
            "stop" -> {
                // Answers true right away, without waiting for the VPN to stop.
                PelreVoHelper.stopVpn(ctx)
                result.success(true)
            }
            "status" -> result.success(OmenOpenVpnService.connectionStatus.toMap())
            "available" -> result.success(
                File(ctx.applicationInfo.nativeLibraryDir, "libovpnexec.so").exists()
            )
            else -> result.notImplemented()
        }
    }

    private fun dispatch(status: VpnStatus) {
        // The sink is captured now; cancel removes queued posts, and errors from a closed sink are
        // swallowed.
        val sink = eventSink ?: return
        handler.post {
            try {
                sink.success(status.toMap())
            } catch (ignored: Throwable) {
            }
        }
    }

}
