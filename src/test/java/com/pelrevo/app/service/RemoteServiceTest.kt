/*
 * Tests RemoteService through its AIDL interface under Robolectric. They check that start and stop
 * build and close the tunnel, that state, settings, actions, events and traffic cross the binder
 * intact, and that state callbacks and screen receivers follow the service's lifecycle. setUp
 * clears RemoteService's static state, makes ProxyCore echo each action, grants VPN consent, and
 * binds RemoteService through a Proxy and FlVpnService as an object its shadow can inspect.
 * tearDown stops the service after each test, so no test inherits a running service. Start and
 * stop results go to the single answer stub, which collects them in answers.
 */
package com.pelrevo.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import app.vpn.control.until
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.service.models.NotificationParams
import com.pelrevo.app.service.models.VpnOptions
import engine.ProxyCore
import host.ShadowTunBuilder
import java.util.function.Function
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class RemoteServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first argument true asks for the tunnel; modulesFollowTheServicesLifecycle passes false
     * to run the proxy alone in CommonService.
     */
    private val options = VpnOptions(true, "172.19.0.1/30", "172.19.0.2")
    private lateinit var remote: IRemoteInterface
    private lateinit var vpn: FlVpnService
    /**
     * A thread-safe list of every result sent to answer; startService and stopService each add
     * one, which is what the first test counts.
     */
    private val answers = CopyOnWriteArrayList<Long>()
    private val answer = object : IResultInterface.Stub() {
        override fun onResult(result: Long) { answers += result }
    }

    /** Chunks as received: data, last flag, id; each acked unless ack is false. */
    private class Chunks(val ack: Boolean = true) : ICallbackInterface.Stub() {
        /**
         * Each entry is the chunk's text, its last flag and its event id; action results carry a
         * null id.
         */
        val got = CopyOnWriteArrayList<Triple<String, Boolean, String?>>()
        /**
         * Action results reuse onChunk with no id, so one recorder serves both actions and events.
         */
        override fun onResult(data: ByteArray, isLast: Boolean, ack: IAckInterface) = onChunk(null, data, isLast, ack)
        fun onChunk(id: String?, data: ByteArray, isLast: Boolean, ack: IAckInterface) {
            got += Triple(String(data), isLast, id)
            // Holding back the ack lets a test see whether the service sends the next chunk before
            // this one is acknowledged.
            if (this.ack) ack.onAck()
        }
        /**
         * Joins the chunk data in arrival order to rebuild the whole answer.
         */
        fun text() = got.joinToString("") { it.first }
    }

    // Binds a service as the app does, with the binder the ServiceController's service returns.
    private fun <T : Service> bind(type: Class<T>): Pair<T, IBinder> {
        val service = Robolectric.buildService(type).create().get()
        val intent = Intent(app, type)
        // Registers the service's own onBind binder for this intent, so bindService hands back
        // exactly that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), service.onBind(intent))
        var binder: IBinder? = null
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) { binder = service }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Service.BIND_AUTO_CREATE)
        // binder is set only because setUp makes onServiceConnected run inside bindService;
        // without that, this would throw.
        return service to binder!!
    }

    @Before
    fun setUp() {
        // Must come before the binds below so that onServiceConnected runs synchronously.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        // Clears connection and run state that a previous test may have left in RemoteService's
        // companion.
        RemoteService.onDisconnected()
        RemoteService.onStopped(null)
        // By default the core answers each action with its argument unchanged; tests swap in other
        // answers.
        ProxyCore.answer = Function { it }
        // A null prepare result means VPN consent is already granted;
        // failedStartSurfacesToTheCaller sets an Intent to withhold it.
        ShadowVpnService.setPrepareResult(null)
        // Through the Proxy, so every argument and answer crosses as a Parcel.
        remote = IRemoteInterface.Stub.Proxy(bind(RemoteService::class.java).second)
        vpn = bind(FlVpnService::class.java).first
    }

    @After
    fun tearDown() = remote.stopService(answer)

    /**
     * Reads the title of the notification with id 1, which updateNotificationParams redraws.
     */
    private fun title(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun startBuildsTheTunnelInTheForegroundAndStopEndsIt() {
        remote.startService(options, 1000, answer)
        // Starting yields exactly one positive result.
        assertTrue(answers.single() > 0)
        assertTrue(ProxyCore.tunFd >= 0)
        assertEquals("PelreVo", shadowOf(vpn).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        remote.stopService(answer)
        // Stopping adds the second result.
        assertEquals(2, answers.size)
        assertEquals(-1, ProxyCore.tunFd)
        assertTrue(shadowOf(vpn).isForegroundStopped)
        assertTrue(shadowOf(vpn).isStoppedBySelf)
    }

    @Test
    fun stateAndSettings() {
        assertEquals("STOP", remote.serviceState)
        assertNull(remote.runTime)
        remote.startService(options, 1000, answer)
        assertEquals("START", remote.serviceState)
        // Waiting 20 ms means runTime, read as a number of milliseconds, must be at least 20.
        Thread.sleep(20)
        assertTrue(remote.runTime!!.toLong() >= 20)
        // After the Parcel round trip, the options come back as the same JSON that toJson gives
        // locally.
        assertEquals(options.toJson(), remote.androidVpnOptions)
        remote.updateDns("9.9.9.9")
        assertEquals("9.9.9.9", ProxyCore.dns)
        remote.updateNotificationParams(NotificationParams("Hello"))
        assertEquals("Hello", title())
        remote.setState("PENDING")
        assertEquals("PENDING", remote.serviceState)
        remote.setCrashlytics(true)
        assertTrue(SavedParams.isCrashlyticsEnabled)
    }

    @Test
    fun actionsAnswerInAckedChunksTheLastFlagged() {
        // With "!" appended, the answer is 2 × CHUNK_SIZE + 1 characters. That makes three chunks:
        // two full ones and one holding "!", and only the last is flagged.
        val big = "x".repeat(2 * RemoteService.CHUNK_SIZE)
        ProxyCore.answer = Function { big + it }
        val chunks = Chunks()
        remote.invokeAction("!", chunks)
        assertEquals(big + "!", chunks.text())
        assertEquals(listOf(false, false, true), chunks.got.map { it.second })

        // The next chunk waits for the ack of the one before.
        val slow = Chunks(ack = false)
        // The call blocks waiting for an ack that never comes, so it runs on its own thread.
        val call = thread { remote.invokeAction("!", slow) }
        until { slow.got.isNotEmpty() }
        // After the first chunk, 100 ms passes without a second chunk arriving.
        Thread.sleep(100)
        assertEquals(1, slow.got.size)
        // Interrupting releases the blocked call so the thread can be joined.
        call.interrupt()
        call.join()

        ProxyCore.answer = Function { it }
        var started = false
        val quick = Chunks()
        // quickStart delivers the profile name as one last chunk with no id, runs the void
        // callback before returning, and makes "work" the current profile.
        remote.quickStart("work", "user", "secret", quick, object : IVoidInterface.Stub() {
            override fun invoke() { started = true }
        })
        assertTrue(started)
        assertEquals(listOf(Triple("work", true, null)), quick.got)
        assertEquals("work", remote.currentProfileName)
    }

    @Test
    fun failedStartSurfacesToTheCaller() {
        // A non-null prepare intent means VPN consent is missing, so the start must fail.
        ShadowVpnService.setPrepareResult(Intent())
        // The exception's message crosses the Proxy to the caller.
        val error = runCatching { remote.startService(options, 1000, answer) }.exceptionOrNull()
        assertEquals("VPN not prepared", error?.message)
        // On failure no result is sent, the state stays STOP and the foreground is dropped.
        assertTrue(answers.isEmpty())
        assertEquals("STOP", remote.serviceState)
        assertTrue(shadowOf(vpn).isForegroundStopped)
        ProxyCore.answer = Function { throw IllegalStateException("core down") }
        // An exception thrown by the core reaches the invokeAction caller with its message.
        assertEquals("core down", runCatching { remote.invokeAction("x", Chunks()) }.exceptionOrNull()?.message)
    }

    @Test
    fun eventsArriveInChunksByIdWhileListening() {
        val events = Chunks()
        remote.setEventListener(object : IEventInterface.Stub() {
            override fun onEvent(id: String, data: ByteArray, isLast: Boolean, ack: IAckInterface) = events.onChunk(id, data, isLast, ack)
        })
        // Events emitted before startListener and after stopListener are dropped.
        ProxyCore.emit("early")
        remote.startListener()
        ProxyCore.emit("a")
        ProxyCore.emit("b")
        remote.stopListener()
        ProxyCore.emit("late")
        assertEquals(listOf("a", "b"), events.got.map { it.first })
        // Each short event fits in a single chunk flagged last, and the two events get different
        // ids.
        assertTrue(events.got.all { it.second })
        assertEquals(2, events.got.map { it.third }.toSet().size)

        // Drains any traffic counted by earlier tests before counting 10 up and 20 down.
        ProxyCore.getTraffic()
        ProxyCore.count(10, 20)
        assertEquals("{\"up\":10,\"down\":20}", remote.traffic)
        // traffic reports the amount since the previous read, so a second read is zero;
        // totalTraffic keeps the running sum.
        assertEquals("{\"up\":0,\"down\":0}", remote.traffic)
        assertEquals("{\"up\":10,\"down\":20}", remote.totalTraffic)
    }

    @Test
    fun stateChangesReachEveryRegisteredCallbackUntilUnregistered() {
        val first = CopyOnWriteArrayList<String>()
        val second = CopyOnWriteArrayList<String>()
        val a = object : IStateCallback.Stub() { override fun onStateChanged(state: String) { first += state } }
        val b = object : IStateCallback.Stub() { override fun onStateChanged(state: String) { second += state } }
        remote.registerStateCallback(a)
        remote.registerStateCallback(b)
        remote.startService(options, 1000, answer)
        // b is removed after START, so it misses PENDING. a is removed before the stop, so neither
        // callback sees STOP.
        remote.unregisterStateCallback(b)
        remote.setState("PENDING")
        remote.unregisterStateCallback(a)
        remote.stopService(answer)
        assertEquals(listOf("START", "PENDING"), first)
        assertEquals(listOf("START"), second)
    }

    @Test
    fun modulesFollowTheServicesLifecycle() {
        // Creating the service has already created the notification channel.
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(GlobalState.NOTIFICATION_CHANNEL) != null)
        remote.startService(options, 1000, answer)
        // Idling the main looper runs the screen receiver before the assertion.
        fun screen(action: String) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
        }
        screen(Intent.ACTION_SCREEN_OFF)
        assertTrue(ProxyCore.suspended)
        screen(Intent.ACTION_SCREEN_ON)
        assertFalse(ProxyCore.suspended)
        remote.stopService(answer)
        // After the stop the receiver is gone, so screen off no longer suspends the core.
        screen(Intent.ACTION_SCREEN_OFF)
        assertFalse(ProxyCore.suspended)

        // Without the tunnel the proxy alone runs, in CommonService.
        val common = bind(CommonService::class.java).first
        remote.startService(VpnOptions(false, "172.19.0.1/30", "172.19.0.2"), 1000, answer)
        assertEquals("START", remote.serviceState)
        // With the tunnel off, no tunnel fd is opened, yet the state is START and CommonService
        // shows notification 1.
        assertEquals(-1, ProxyCore.tunFd)
        assertEquals(1, shadowOf(common).lastForegroundNotificationId)

        // Started directly (at boot) FlVpnService runs on the options in force; STOP stops it.
        val boot = Robolectric.buildService(FlVpnService::class.java).create().startCommand(0, 1)
        assertTrue(ProxyCore.tunFd >= 0)
        // The ACTION_STOP command closes the tunnel, and RemoteService reports STOP.
        boot.get().onStartCommand(Intent(FlVpnService.ACTION_STOP), 0, 2)
        assertEquals(-1, ProxyCore.tunFd)
        assertEquals("STOP", remote.serviceState)
    }
}
