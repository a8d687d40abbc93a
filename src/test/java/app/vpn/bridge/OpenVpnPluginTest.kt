/*
 * Tests the VPN plugin's method channel and its status stream, with a VpnController over a
 * Robolectric activity so that consent answers are fed in through onActivityResult.
 */
package app.vpn.bridge

import android.app.Activity
import android.os.Looper
import com.pelrevo.app.openvpn.OmenOpenVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.vpn.bridge.ConnectionState.*
import statusbus.StatusBus
import vpn.service.VpnController

@RunWith(RobolectricTestRunner::class)
class OpenVpnPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
    private val controller = VpnController(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val plugin = OpenVpnPlugin(controller)

    class Reply : MethodChannel.Result {
        // Starts at "no reply" so that a call still waiting on consent is visible.
        var value: Any? = "no reply"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { value = "not implemented" }
    }

    private fun call(method: String, args: Any? = null) = Reply().also { plugin.onMethodCall(MethodCall(method, args), it) }

    @After
    fun reset() {
        // Clears the service's static listener, running flag and status so that tests do not see
        // each other's state.
        OmenOpenVpnService.instance = null
        OmenOpenVpnService.running = false
        OmenOpenVpnService.connectionStatus = VpnStatus(IDLE)
    }

    @Test
    fun methodChannel() {
        // A blank or missing config is rejected with error code NO_CONFIG.
        assertEquals("NO_CONFIG", call("start", mapOf("config" to " ", "server" to "s")).value)
        assertEquals("NO_CONFIG", call("start").value)

        // Consent is not held here, so the reply waits for RESULT_OK. It then answers true, marks
        // the tunnel active in prefs, and starts the service with the START action and both
        // extras.
        val granted = call("start", mapOf("config" to "client", "server" to "node:7"))
        controller.onActivityResult(VpnController.REQUEST_CODE, Activity.RESULT_OK)
        assertEquals(true, granted.value)
        assertTrue(prefs.getBoolean("omen_openvpn_active", false))
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf("com.pelrevo.app.openvpn.START", "client", "node:7"),
            listOf(start.action, start.getStringExtra("config"), start.getStringExtra("server")))

        // A cancelled consent answers false and starts no service.
        val denied = call("start", mapOf("config" to "client"))
        assertEquals("no reply", denied.value)
        controller.onActivityResult(VpnController.REQUEST_CODE, Activity.RESULT_CANCELED)
        assertEquals(false, denied.value)
        assertNull(shadowOf(app).nextStartedService)

        // Stop answers true and clears the active flag.
        assertEquals(true, call("stop").value)
        assertFalse(prefs.getBoolean("omen_openvpn_active", true))

        // After reset the status is idle, and available answers false here.
        assertEquals("idle", (call("status").value as Map<*, *>)["state"])
        assertEquals(false, call("available").value)
        assertEquals("not implemented", call("other").value)
    }

    @Test
    fun statusStream() {
        val events = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { events += (event as Map<*, *>)["state"] }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        }
        // A messenger that ignores every channel, enough for attaching.
        val binding = FlutterPlugin.FlutterPluginBinding(app, object : BinaryMessenger {
            override fun setMessageHandler(channel: String?, handler: Any?) {}
            override fun send(channel: String?, message: Any?, reply: Any?) {}
        })
        plugin.onAttachedToEngine(binding)
        val main = shadowOf(Looper.getMainLooper())

        // Listening sends the current status at once; events reach the sink only when the main
        // looper runs.
        plugin.onListen(null, sink)
        StatusBus.setStatus(VpnStatus(CONNECTING))
        main.idle()
        assertEquals(listOf("idle", "connecting"), events)

        // After cancel, CONNECTED is not delivered, though it becomes the current status.
        plugin.onCancel(null)
        StatusBus.setStatus(VpnStatus(CONNECTED))
        main.idle()
        assertEquals(2, events.size)

        // A change queued before detach is not sent.
        plugin.onListen(null, sink)
        StatusBus.setStatus(VpnStatus(ERROR))
        plugin.onDetachedFromEngine(binding)
        StatusBus.setStatus(VpnStatus(IDLE))
        main.idle()
        // The third entry comes from re-listening, which sends the CONNECTED status set while
        // cancelled; ERROR and IDLE never arrive.
        assertEquals(listOf("idle", "connecting", "connected"), events)
        // Detaching also clears the listener that StatusBus invokes.
        assertNull(OmenOpenVpnService.instance)
    }
}
