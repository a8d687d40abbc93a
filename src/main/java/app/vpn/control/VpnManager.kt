package app.vpn.control

import app.vpn.bridge2.PelreVoHelper
import com.pelrevo.app.common.GlobalState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts and stops the VPN. Callers hold the shared mutex (also AppStates.mutex) around start and
 * stop.
 */
object VpnManager {
    @JvmField
    val mutex: Mutex = Mutex()

    /** The published state: what the tile shows, set by RefreshTilesCoroutine. */
    @JvmField
    val mutableState = ObservableState(ServiceState.STOP)

    @JvmField
    val state: StateFlow<ServiceState> = mutableState

    /** The PENDING timeout, cancelled once a settled state is published. */
    @Volatile
    @JvmField
    var pendingJob: Job? = null

    /**
     * With a saved OpenVPN server the tunnel is started here, armed for one recovery. Otherwise
     * the core VPN's start is handed to Dart, PENDING until the service confirms, for at most 15 s.
     */
    fun start() {
        AppStates.vpnState.state = ToggleAction.START
        val context = GlobalState.application
        val config = PelreVoHelper.getServerConfig(context)
        if (config != null) {
            AppStates.watchConnection()
            PelreVoHelper.startVpn(context, config)
            return
        }
        AppStates.serviceState.value = ServiceState.PENDING
        pendingJob?.cancel()
        pendingJob = GlobalState.launch { pendingTimeoutHandler() }
        ServiceGateway.quickSettingsEvents.trySend("start")
    }

    /** Stops the OpenVPN tunnel when it is up and hands the core VPN's stop to Dart. */
    fun stop() {
        AppStates.vpnState.state = ToggleAction.STOP
        // A stopped tunnel is not recovered.
        AppStates.recoveryArmed = false
        PelreVoHelper.stopVpn(GlobalState.application)
        ServiceGateway.quickSettingsEvents.trySend("stop")
    }

    /** Restarts under the shared mutex. The restart is itself the recovery, so it arms none. */
    suspend fun run() {
        mutex.withLock {
            stop()
            start()
            AppStates.recoveryArmed = false
        }
    }
}
