package app.vpn.control

import app.vpn.bridge.ActionNotifier
import app.vpn.callback.ResultCallback
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.common.ServiceDelegate
import com.pelrevo.app.service.IRemoteInterface
import com.pelrevo.app.service.models.NotificationParams
import com.pelrevo.app.service.models.VpnOptions
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vpn.service.NativeCallback

/** ServiceGateway is this object under its other name. */
typealias ServiceGateway = AppContainer

/**
 * The app's side of RemoteService: binds it through the ServiceDelegate and runs the action
 * classes against the bound IRemoteInterface.
 */
object AppContainer {
    /** The states the service pushes, as ConnectRequests; ShutdownTrigger collects them. */
    @JvmField
    val connectRequests = MutableStateFlow<ConnectRequest?>(null)

    /** Registered with the service on each connection. */
    @JvmField
    val stateCallback = StateCallback()

    /** Quick-settings events for Dart; the service plugin sends each as "event". */
    @JvmField
    val quickSettingsEvents = Channel<String>(Channel.UNLIMITED)

    /** Gets the service's messages (a lost or refused binding); without one they are dropped. */
    @Volatile
    var messageListener: ((String) -> Unit)? = null

    private val delegate by lazy(DependencyProvider(0))
    private val mutex = Mutex()
    private var watching = false

    @Suppress("UNCHECKED_CAST")
    fun getServiceDelegate(): ServiceDelegate<IRemoteInterface> = delegate as ServiceDelegate<IRemoteInterface>

    /** A state string that is no ServiceState name gives null. */
    @JvmStatic
    fun parseState(state: String?): ConnectRequest? =
        runCatching { ConnectRequest(ServiceState.valueOf(state!!)) }.getOrNull()

    /**
     * Binds the service on first use (each connection then registers the state callback), waits
     * for it, at most timeoutMs (5 s when null), and runs block against it.
     */
    @JvmName("runGuarded")
    suspend fun runGuarded(block: (suspend (IRemoteInterface) -> Any?)?, timeoutMs: Long?): Result<Any?> =
        runCatching {
            val delegate = getServiceDelegate()
            val remote = mutex.withLock {
                if (!watching) {
                    watching = true
                    GlobalState.launch { collectProxyUpdates() }
                    delegate.bind()
                }
                delegate.awaitService(timeoutMs ?: 5000L)
            }
            block?.invoke(remote)
        }

    @JvmName("updateDns")
    suspend fun updateDns(servers: String): Result<Any?> = runGuarded(action(UpdateDnsAction(servers, null)), null)

    @JvmName("updateNotificationParams")
    suspend fun updateNotificationParams(params: NotificationParams): Result<Any?> =
        runGuarded(action(UpdateNotificationAction(params, null)), null)

    @JvmName("setCrashlytics")
    suspend fun setCrashlytics(enabled: Boolean): Result<Any?> = runGuarded(action(SetCrashlyticsAction(enabled, null)), null)

    @JvmName("fetchAndroidVpnOptions")
    suspend fun fetchAndroidVpnOptions(): Result<Any?> = runGuarded(action(FetchAndroidVpnOptions(2, null)), null)

    @JvmName("fetchTimestamp")
    suspend fun fetchTimestamp(): Result<Any?> = runGuarded({ it.runTime }, null)

    suspend fun fetchDuration(): Any? = runGuarded({ it.runTime }, null).getOrThrow()

    suspend fun fetchCurrentProfileName(): Any? = runGuarded(action(FetchCurrentProfileName(2, null)), null).getOrThrow()

    suspend fun fetchTraffic(): Any? = runGuarded(action(FetchTraffic(2, null)), null).getOrThrow()

    suspend fun fetchTotalTraffic(): Any? = runGuarded(action(FetchTotalTraffic(2, null)), null).getOrThrow()

    suspend fun fetchServiceState(): Any? = runGuarded({ it.serviceState }, null).getOrThrow()

    /** Starts the core VPN with the options; returns the long the service answers. */
    suspend fun startService(options: VpnOptions, timeoutMs: Long): Any? =
        runGuarded({ AwaitRemoteCallCoroutine(options, timeoutMs)(it) }, null).getOrThrow()

    /** Installs the service's event listener (events joined by id); null clears it. */
    @JvmName("setEventListener")
    suspend fun setEventListener(listener: ((String) -> Unit)?): Result<Any?> =
        runGuarded(action(SetEventListenerAction(listener, ConcurrentHashMap<String, MutableList<ByteArray>>(), null)), null)

    /** Invokes an action; the joined reply, or "" after 150 s without its last chunk. */
    @JvmName("invokeAction")
    suspend fun invokeAction(command: String): Result<Any?> = runGuarded({ remote ->
        awaitReply({ done, ref, cb -> DelayedAckNotify(done, ref, cb)(this) }) { done, ref, cb ->
            InvokeActionRunner(command, Collections.synchronizedList(ArrayList()), done, ref, cb)(remote)
        }
    }, null)

    /** Quick start; the joined reply, or "" after 150 s without its last chunk. */
    suspend fun quickStart(
        profile: String,
        server: String,
        token: String,
        channel: ActionNotifier,
        nativeCallback: NativeCallback
    ): Result<Any?> = runGuarded({ remote ->
        awaitReply({ done, ref, cb -> DelayedStatusNotify(done, ref, cb)(this) }) { done, ref, cb ->
            QuickStartRunner(profile, server, token, Collections.synchronizedList(ArrayList()), done, ref, cb, channel)(remote)
        }
    }, null)

    /** The first completion wins: it cancels the fallback and answers; later ones do nothing. */
    fun completeInvokeAction(done: AtomicBoolean, ref: ObjectRef<Job?>, callback: ResultCallback, result: String) {
        if (done.compareAndSet(false, true)) {
            ref.element?.cancel()
            callback(result)
        }
    }

    fun completeQuickStart(done: AtomicBoolean, ref: ObjectRef<Job?>, callback: ResultCallback, result: String) =
        completeInvokeAction(done, ref, callback, result)

    // The fallback runs as a child of the caller, so it keeps the caller's clock.
    private suspend fun awaitReply(
        fallback: suspend CoroutineScope.(AtomicBoolean, ObjectRef<Job?>, ResultCallback) -> Unit,
        send: suspend (AtomicBoolean, ObjectRef<Job?>, ResultCallback) -> Unit
    ): String = coroutineScope {
        val reply = CompletableDeferred<String>()
        val done = AtomicBoolean(false)
        val ref = ObjectRef<Job?>()
        val callback: ResultCallback = { reply.complete(it) }
        ref.element = launch { fallback(done, ref, callback) }
        send(done, ref, callback)
        reply.await()
    }

    @Suppress("UNCHECKED_CAST")
    private fun action(block: Any): suspend (IRemoteInterface) -> Any? = block as suspend (IRemoteInterface) -> Any?
}
