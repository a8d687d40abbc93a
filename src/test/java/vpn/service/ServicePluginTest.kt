/*
 * Tests, under Robolectric, the plugin that links Dart calls on the "service" channel to a bound
 * remote service. The companion builds a dynamic proxy for IRemoteInterface. It records each
 * call's name and plain arguments in calls, replies from answers, and collects registered state
 * callbacks. Its binder is handed to Robolectric's bindService, so the plugin connects to the
 * proxy directly. Tests drive the plugin through call, which spins the main looper until a reply
 * arrives, and read what the plugin sent back to Dart from dart. The companion state outlives each
 * test; setUp clears calls and answers but not stateCallbacks.
 */
package vpn.service

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import android.os.Looper
import android.os.Parcelable
import app.vpn.bridge.ProcessStateTask
import app.vpn.control.AppStates
import app.vpn.control.ChunkedStatusCallback
import app.vpn.control.ConnectRequest
import app.vpn.control.DelayedStatusNotify
import app.vpn.control.DependencyProvider
import app.vpn.control.ServiceGateway
import app.vpn.control.ServiceState
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.common.ServiceDelegate
import com.pelrevo.app.service.IAckInterface
import com.pelrevo.app.service.ICallbackInterface
import com.pelrevo.app.service.IEventInterface
import com.pelrevo.app.service.IRemoteInterface
import com.pelrevo.app.service.IResultInterface
import com.pelrevo.app.service.IStateCallback
import com.pelrevo.app.service.IVoidInterface
import com.pelrevo.app.service.RemoteService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

// Dart's side through the Flutter stand-in; the bound RemoteService is a recording fake.
@RunWith(RobolectricTestRunner::class)
class ServicePluginTest {
    /**
     * Lives for the whole test class, so one proxy and one binder serve every test and every
     * engine.
     */
    companion object {
        val calls = CopyOnWriteArrayList<String>()
        /**
         * A reply function per method name, given the raw arguments; a method with no entry
         * answers null, and an entry that throws makes the plugin's remote call throw.
         */
        val answers = ConcurrentHashMap<String, (Array<Any?>) -> Any?>()
        val stateCallbacks = CopyOnWriteArrayList<IStateCallback>()
        /**
         * Every proxy from fake shares this binder, and its attached local interface is remote.
         */
        val binder = Binder()
        /**
         * The Object methods are answered here so the proxy can sit in lists and maps; equality is
         * identity.
         */
        fun fake() = Proxy.newProxyInstance(IRemoteInterface::class.java.classLoader, arrayOf(IRemoteInterface::class.java)) { p, m, a ->
            val args = a ?: arrayOf()
            when (m.name) {
                "asBinder" -> binder
                "hashCode" -> 1
                "equals" -> p === args[0]
                "toString" -> "remote"
                else -> {
                    // The callback is kept before any answer runs, so a test can still find it if
                    // the answer throws.
                    if (m.name == "registerStateCallback") stateCallbacks += args[0] as IStateCallback
                    // Callbacks and Parcelables are dropped, so quickStart with a profile, a
                    // server, a token and callbacks is recorded as "quickStart[p, s, t]".
                    calls += m.name + args.filter { it !is IInterface && it !is Parcelable }
                    answers[m.name]?.invoke(args)
                }
            }
        } as IRemoteInterface
        /**
         * The proxy that the binder returns from queryLocalInterface, so the plugin calls this
         * object without parceling.
         */
        val remote = fake()

        init {
            // Attached once, before any test binds.
            binder.attachInterface(remote, IRemoteInterface.DESCRIPTOR)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh engine for each test instance, destroyed in tearDown.
     */
    private val engine = FlutterEngine(app)
    private val plugin = ServicePlugin()
    /**
     * Each message the plugin sends to Dart, as "method:arguments".
     */
    private val dart = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // Binding RemoteService from the application now yields the shared binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RemoteService::class.java), binder)
        // Runs onServiceConnected inside bindService itself, not on a later looper pass.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        calls.clear()
        answers.clear()
        // Adding the plugin attaches it, which registers its channel handlers on this engine.
        engine.plugins.add(plugin)
        // Captures outgoing messages instead of delivering them; every message here is expected to
        // be a MethodCall.
        engine.dartExecutor.dartListener = DartExecutor.DartListener { _, message, _ -> (message as MethodCall).let { dart += "${it.method}:${it.arguments}" } }
    }

    @After
    fun tearDown() = engine.destroy()

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms, so about five seconds;
     * null means not yet.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Folds the three outcomes into one value: an error becomes "error:" plus its message, and
     * notImplemented becomes that word.
     */
    private fun result(answer: (Any?) -> Unit) = object : MethodChannel.Result {
        override fun success(result: Any?) = answer(result)
        override fun error(code: String, message: String?, details: Any?) = answer("error:$message")
        override fun notImplemented() = answer("notImplemented")
    }

    private fun call(method: String, args: Any? = null): Any? {
        // The reply is wrapped in a list so that a successful null still counts as arrived for
        // await.
        var reply: List<Any?>? = null
        (engine.dartExecutor.handlerFor("service") as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, args), result { reply = listOf(it) })
        // [0] unwraps the reply, which may itself be null.
        return await { reply }[0]
    }

    @Test
    fun prepareBindsRegistersOnEachConnectionAndMessagesReachListener() {
        // prepare replies null; the binding then registers ServiceGateway.stateCallback on the
        // remote.
        assertEquals(null, call("prepare"))
        await { stateCallbacks.firstOrNull { it === ServiceGateway.stateCallback } }
        // A new connection registers again.
        val before = stateCallbacks.size
        // Pushing a new proxy into proxyUpdates acts as a fresh connection, after which one more
        // registration must appear.
        ServiceGateway.getServiceDelegate().proxyUpdates.value = fake()
        await { stateCallbacks.size.takeIf { it > before } }

        val messages = mutableListOf<String>()
        ServiceGateway.messageListener = { messages += it }
        (DependencyProvider(0)() as ServiceDelegate<*>).bind()
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(null)
        ServiceGateway.messageListener = null
        // Binding the delegate again and disconnecting the newest connection reaches
        // messageListener with a null component; the listener is cleared first so later tests see
        // none.
        assertEquals(listOf("service disconnected: null"), messages)
    }

    @Test
    fun startVpnPostsNonBlankAddressAndRepliesWhenReady() {
        AppStates.serviceState.value = ServiceState.STOP
        // With the state STOP, a blank address still replies "" but reaches the remote service
        // only for the nonblank one.
        assertEquals("", call("startVpn", mapOf("address" to " ")))
        assertEquals("", call("startVpn", mapOf("address" to "10.0.0.2")))
        assertEquals(listOf("updateDns[10.0.0.2]"), calls.filter { it.startsWith("updateDns") })
    }

    @Test
    fun stopServiceResetsStateAlsoWhenTheFetchFails() {
        // The run-time fetch fails, yet stopService must still reply true and clear the active
        // flag and the session start.
        answers["getRunTime"] = { throw IllegalStateException("down") }
        AppStates.sessionStartMillis = 5L
        SavedParams.isVpnActive = true
        AppStates.serviceState.value = ServiceState.START
        assertEquals(true, call("stopService"))
        assertEquals(ServiceState.STOP, AppStates.serviceState.value)
        assertFalse(SavedParams.isVpnActive)
        assertEquals(0L, AppStates.sessionStartMillis)
    }

    @Test
    fun quickStartJoinsChunksInOrderWithAcksAndLogsAFailure() {
        val acks = mutableListOf<Int>()
        // The answer sends two chunks through the callback in a[3], then invokes a[4].
        answers["quickStart"] = { a ->
            val bytes = "héllo".toByteArray()
            // The split falls inside "é".
            listOf(bytes.copyOfRange(0, 2), bytes.copyOfRange(2, bytes.size)).forEachIndexed { i, chunk ->
                (a[3] as ICallbackInterface).onResult(chunk, i == 1, object : IAckInterface.Stub() {
                    override fun onAck() { acks += i }
                })
            }
            (a[4] as IVoidInterface).invoke()
        }
        val args = mapOf("profile" to "p", "server" to "s", "token" to "t")
        // The reply is the decoded joined text, and each chunk's ack fires in order.
        assertEquals("héllo", call("quickStart", args))
        assertEquals(listOf(0, 1), acks)
        assertEquals(listOf("quickStart[p, s, t]"), calls)
        // A successful quickStart also tells Dart the action QUICK_START.
        await { dart.firstOrNull { it == "action:QUICK_START" } }

        answers["quickStart"] = { throw IllegalStateException("boom") }
        // A failing remote call replies null and writes the exception message under the
        // ServicePlugin tag.
        assertEquals(null, call("quickStart", args))
        await { ShadowLog.getLogsForTag("ServicePlugin").firstOrNull { it.msg == "quickStart failed: boom" } }
    }

    @Test
    fun fallbackCompletesWithEmptyAfter150sAndALateReplyOnlyOnce() = runTest {
        val done = AtomicBoolean()
        val ref = ObjectRef<Job?>()
        val got = mutableListOf<String>()
        // ref holds the fallback's job so that a reply can cancel it; done marks that an answer
        // was given.
        ref.element = launch { DelayedStatusNotify(done, ref) { got += it }(this) }
        advanceTimeBy(149_999L)
        assertEquals(emptyList<String>(), got)
        advanceTimeBy(2L)
        ChunkedStatusCallback(mutableListOf(), done, ref) { got += it }.onResult("late".toByteArray(), true, null)
        // After 150,001 ms the fallback delivered "", and the late last chunk adds nothing because
        // done is already set.
        assertEquals(listOf(""), got)

        // A reply first cancels the fallback.
        val done2 = AtomicBoolean()
        ref.element = launch { DelayedStatusNotify(done2, ref) { got += it }(this) }
        // Starts the fallback coroutine so that the reply below finds it running.
        runCurrent()
        ChunkedStatusCallback(mutableListOf(), done2, ref) { got += it }.onResult("ok".toByteArray(), true, null)
        advanceTimeBy(200_000L)
        // The reply "ok" came first, so 200,000 further ms add no "".
        assertEquals(listOf("", "ok"), got)
    }

    @Test
    fun updateNotificationParamsRepliesTrueAlsoWhenItFails() {
        assertEquals(true, call("updateNotificationParams", mapOf("title" to "On")))
        answers["updateNotificationParams"] = { throw IllegalStateException("gone") }
        assertEquals(true, call("updateNotificationParams", mapOf("title" to "Off")))
        // Both calls reach the remote service even though the second throws.
        assertEquals(2, calls.count { it.startsWith("updateNotificationParams") })
    }

    @Test
    fun quickSettingsAndServiceEventsReachDart() {
        // A quick-settings event is forwarded to Dart as "event:start".
        ServiceGateway.quickSettingsEvents.trySend("start")
        await { dart.firstOrNull { it == "event:start" } }
        var listener: IEventInterface? = null
        // The listener is captured when enabled and becomes null when disabled.
        answers["setEventListener"] = { a -> listener = a[0] as IEventInterface? }
        call("setEventListener", true)
        // Chunks are grouped by id: "1" gets "a" then "b" and completes as "ab", while "2"
        // completes alone as "x", although its last chunk arrives between those of "1".
        listener!!.onEvent("1", "a".toByteArray(), false, null)
        listener!!.onEvent("2", "x".toByteArray(), true, null)
        listener!!.onEvent("1", "b".toByteArray(), true, null)
        await { dart.takeIf { it.containsAll(listOf("event:x", "event:ab")) } }
        call("setEventListener", false)
        assertEquals(null, listener)
    }

    @Test
    fun remoteCallsAnswerDart() {
        mapOf("getTraffic" to "1/2", "getTotalTraffic" to "3/4", "getCurrentProfileName" to "home", "getAndroidVpnOptions" to "{}")
            .forEach { (method, value) -> answers[method] = { value } }
        // startService reports through the IResultInterface at index 2, and stopService through
        // index 0.
        answers["startService"] = { a -> (a[2] as IResultInterface).onResult(42L) }
        answers["stopService"] = { a -> (a[0] as IResultInterface).onResult(0L) }
        val options = """{"enable":true,"ipv4Address":"172.19.0.1/30","dnsServerAddress":"1.1.1.1"}"""
        val replies = listOf(
            "getTraffic" to null, "getTotalTraffic" to null, "getCurrentProfileName" to null, "getAndroidVpnOptions" to null,
            "setState" to "START", "setCrashlytics" to true, "updateDns" to "9.9.9.9", "startListener" to null,
            "stopListener" to null, "startService" to mapOf("options" to options, "timeout" to 3000), "stop" to null,
        ).map { (method, args) -> call(method, args) }
        // Core fetches the run time on each START; those calls are not Dart's.
        val seen = calls.filterNot { it.startsWith("getRunTime") }
        // Only the four getters and startService reply with a value; "stop" replies null although
        // the remote reports 0L.
        assertEquals(listOf("1/2", "3/4", "home", "{}", null, null, null, null, null, 42L, null), replies)
        // The first four entries are the getters, followed by the five plain calls in the order
        // they were made.
        assertEquals("setState[START], setCrashlytics[true], updateDns[9.9.9.9], startListener[], stopListener[]",
            seen.subList(4, 9).joinToString())
        // startService is recorded with the timeout only, because its other arguments are not
        // plain values.
        assertEquals(listOf("startService[3000]", "stopService[]"), seen.subList(9, 11))
        // Options that do not parse are answered as an error, and nothing reaches the remote service.
        assertEquals("error:org.json.JSONException: No value for enable", call("startService", mapOf("options" to "{}", "timeout" to 3000)))
        // The failed parse never reached the remote service, so it was called only once.
        assertEquals(1, calls.count { it.startsWith("startService") })
    }

    @Test
    fun serviceStateReachesAppStatesAndAnUnparseableOneIsDropped() {
        call("prepare")
        // The newest registration, from this test's prepare.
        val callback = await { stateCallbacks.lastOrNull() }
        callback.onStateChanged("STOP")
        callback.onStateChanged("bogus")
        // STOP becomes a connect request, and "bogus" leaves that request unchanged.
        assertEquals(ConnectRequest(ServiceState.STOP), ServiceGateway.connectRequests.value)
        callback.onStateChanged("START")
        // START reaches AppStates.serviceState through the main looper.
        await { AppStates.serviceState.value.takeIf { it == ServiceState.START } }
    }

    @Test
    fun consentIsAskedThroughTheActivityAndHandleAnswers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = VpnController(activity)
        val got = mutableListOf<Boolean>()
        // A null prepare result means consent is already held, so the callback gets true at once.
        ShadowVpnService.setPrepareResult(null)
        controller.requestVpnPermission { got += it }
        // A consent intent makes the controller start it for a result, and the callback waits for
        // the answer.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        controller.requestVpnPermission { got += it }
        assertEquals(VpnController.REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // RESULT_OK answers the waiting callback with true.
        controller.onActivityResult(VpnController.REQUEST_CODE, Activity.RESULT_OK)
        controller.requestVpnPermission { got += it }
        // RESULT_CANCELED answers the waiting callback with false.
        controller.onActivityResult(VpnController.REQUEST_CODE, Activity.RESULT_CANCELED)
        assertEquals(listOf(true, true, false), got)

        var held: Any? = null
        ProcessStateTask(controller, result { held = it }, 1)()
        // With the argument 1 the task replies false through the result.
        assertEquals(false, await { held })
    }
}
