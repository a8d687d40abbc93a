/*
 * Starts MainActivity through Robolectric and checks that each of the six method channels has a
 * handler. It then checks that an openvpn start call waits on an activity-for-result request and
 * answers false when that request is cancelled.
 */
package com.pelrevo.app

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun attachesEveryChannelAndAnswersConsentThroughTheActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine.dartExecutor
        val channels = listOf("omen/openvpn", "omen/openvpn/status", "service", "io.abner.flutter_js", "omen/device", "omen/inbox")
        // Filtering keeps the order, so the list equals channels only when every name has a
        // handler.
        assertEquals(channels, channels.filter { dart.handlerFor(it) != null })

        val answers = mutableListOf<Any?>()
        val start = MethodCall("start", mapOf("config" to "client", "server" to "node:1"))
        (dart.handlerFor("omen/openvpn") as MethodChannel.MethodCallHandler).onMethodCall(start, object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(code: String, message: String?, details: Any?) { answers += code }
            override fun notImplemented() {}
        })
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        // The call replies only after the activity result comes back, and cancelling yields a
        // single success(false).
        assertEquals(listOf<Any?>(false), answers)
        // Detaches the plugins, so the service plugin stops draining the app's events for later tests.
        controller.destroy()
    }
}
