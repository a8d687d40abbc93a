/*
 * On engine setup it adds three plugins and opens two method channels, whose shared handler type
 * is told apart by kind 0 or 1; activity results go on to the one VpnController.
 */
package com.pelrevo.app

import android.content.Intent
import app.vpn.bridge.OpenVpnPlugin
import app.vpn.control.PlatformMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import valbera.ValbeRaPlugin
import vpn.service.ServicePlugin
import vpn.service.VpnController

/**
 * The Flutter activity: attaches the app's plugins and platform channels to the engine and answers
 * the VPN consent requests of [VpnController].
 */
class MainActivity : FlutterActivity() {
    /**
     * Made on first use and kept, so the plugin and onActivityResult talk to the same controller.
     */
    val vpnController by lazy { VpnController(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(OpenVpnPlugin(vpnController))
        flutterEngine.plugins.add(ServicePlugin())
        flutterEngine.plugins.add(ValbeRaPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "omen/device").setMethodCallHandler(PlatformMethodHandler(this, 0))
        MethodChannel(messenger, "omen/inbox").setMethodCallHandler(PlatformMethodHandler(this, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are passed on; the returned intent is not.
        vpnController.onActivityResult(requestCode, resultCode)
    }
}
