/*
 * Attaches ValbeRaPlugin to a binding over a DartExecutor and takes the handler it registered on
 * the "io.abner.flutter_js" channel. getPlatformVersion answers "Android " followed by the
 * release; any other method answers notImplemented, which is recorded as null.
 */
package valbera

import android.os.Build
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ValbeRaPluginTest {
    @Test
    fun answersGetPlatformVersionOnly() {
        val dart = DartExecutor()
        ValbeRaPlugin().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart))
        val seen = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { seen += result }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun notImplemented() { seen += null }
        }
        val handler = dart.handlerFor("io.abner.flutter_js") as MethodChannel.MethodCallHandler
        // Both calls answer through the same result, so seen holds their answers in call order.
        listOf("getPlatformVersion", "other").forEach { handler.onMethodCall(MethodCall(it, null), result) }
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}", null), seen)
    }
}
