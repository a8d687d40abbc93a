/*
 * Answers one call on the io.abner.flutter_js method channel. Attaching to the engine registers
 * this object as the channel's handler. getPlatformVersion replies with the Android release
 * string, and any other method name is reported as not implemented.
 */
package valbera

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ValbeRaPlugin : FlutterPlugin, MethodCallHandler {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Register this plugin as the handler of the plugin's method channel
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "io.abner.flutter_js")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    /**
     * The channel is not kept in a field, so detaching has nothing to release.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
