package app.vpn.control

import app.vpn.bridge.ConnectionState
import app.vpn.bridge.VpnStatus
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.openvpn.OmenOpenVpnService
import dispatch.StatusListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The app's VPN state: the service state and the published state the tile shows, the saved
 * toggle, and the recovery of a tunnel the app started itself.
 */
object AppStates {
    /** The shared mutex: one with VpnManager.mutex. */
    @JvmField
    val mutex: Mutex = VpnManager.mutex

    /** The state as the service, Dart or the OpenVPN tunnel last set it. */
    @JvmField
    val serviceState = ObservableState(ServiceState.STOP)

    @JvmField
    val mode = ObservableState<String?>(null)

    @JvmField
    val toggleVisible = ObservableState<Boolean?>(null)

    @JvmField
    val runState: StateFlow<ServiceState> = VpnManager.state

    @JvmField
    val stateChanges = StateChanges(VpnManager.mutableState)

    /** What was last asked of the VPN, kept across restarts of the app. */
    @JvmField
    val vpnState = SavedToggle()

    @Volatile
    var sessionStartMillis = 0L

    /** Set when the app starts the OpenVPN tunnel itself; allows one recovery. */
    @Volatile
    var recoveryArmed = false

    // Each OpenVPN status runs the monitor; started undispatched so statuses keep their order.
    private val monitor: StatusListener = { status ->
        GlobalState.scope.launch(start = CoroutineStart.UNDISPATCHED) { connectionMonitor(status) }
    }

    /** Returns once the state is settled (not PENDING). */
    suspend fun awaitReady() {
        serviceState.first { it != ServiceState.PENDING }
    }

    /**
     * Applies a state the service pushed; a UI-initiated START or STOP is also saved as the
     * toggle. A START fetches the session's timestamp and duration.
     */
    fun connectRequest(request: ConnectRequest, isUiInitiated: Boolean) {
        serviceState.value = request.state
        if (isUiInitiated && request.state != ServiceState.PENDING) {
            vpnState.state = if (request.state == ServiceState.START) ToggleAction.START else ToggleAction.STOP
        }
        if (request.state == ServiceState.START) {
            GlobalState.launch { retryJob(this) }
        }
    }

    /** Arms one recovery of the OpenVPN tunnel: the monitor hears its statuses, the watchdog waits. */
    fun watchConnection() {
        recoveryArmed = true
        // A listener already set (the Flutter status stream) is left in place.
        if (OmenOpenVpnService.instance == null) OmenOpenVpnService.instance = monitor
        GlobalState.launch { connectionWatchdog() }
    }

    /** Publishes an OpenVPN status as the service state. */
    fun publish(status: VpnStatus) {
        serviceState.value = when (status.state) {
            ConnectionState.CONNECTED -> ServiceState.START
            ConnectionState.CONNECTING -> ServiceState.PENDING
            else -> ServiceState.STOP
        }
    }

    /** Restarts in a new coroutine, so the caller's hold on the mutex does not block it. */
    fun recover() {
        GlobalState.launch { restarter() }
    }

    fun resetPending() {
        serviceState.value = ServiceState.STOP
    }

    suspend fun restart() {
        VpnManager.run()
    }

    fun isRunning(): Boolean = vpnState.state == ToggleAction.START

    /** PENDING shows the tile as unavailable. */
    @JvmStatic
    fun isAvailable(): Boolean = runState.value != ServiceState.PENDING

    /** Publishes the current state at once, ahead of the state trigger. */
    @JvmStatic
    fun refresh() {
        VpnManager.mutableState.value = serviceState.value
    }

    /** The tile's listeners on the published state. */
    class StateChanges(private val state: ObservableState<ServiceState>) {
        fun addListener(listener: (ServiceState) -> Unit) = state.addObserver(listener)

        fun removeListener(listener: (ServiceState) -> Unit) = state.removeObserver(listener)
    }

    /** The toggle, saved in SavedParams. */
    class SavedToggle {
        var state: ToggleAction
            get() = SavedParams.toggleAction
            set(value) {
                SavedParams.toggleAction = value
            }
    }
}
