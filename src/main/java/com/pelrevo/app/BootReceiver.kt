/*
 * Restarts a VPN after the device boots or this package is replaced, trying two paths in turn. It
 * first schedules the inbox work. If the helper reports its VPN as active and a server config
 * exists, it starts that VPN and stops there. Otherwise it falls back to starting FlVpnService,
 * but only when both the saved flag and the app state say the VPN was on.
 */
package com.pelrevo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import app.inbox.InboxNotifier
import app.vpn.bridge2.PelreVoHelper
import app.vpn.control.AppStates
import app.vpn.control.ToggleAction
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.service.FlVpnService
import compat.ServiceStarter

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {

                InboxNotifier.schedule(context)

                if (PelreVoHelper.isVpnActive(context)) {
                    val config = PelreVoHelper.getServerConfig(context)
                    // All three checks must pass: a config exists, VPN consent is already granted
                    // (prepare returns null), and the active network has no VPN transport, so a
                    // tunnel that is already up is not started twice.
                    if (config != null && VpnService.prepare(context) == null && !hasVpnTransport(context)) {
                        runCatching {
                            PelreVoHelper.startVpn(context, config)
                        }.onFailure { e ->
                            Log.e("BootReceiver", "Failed to start OpenVPN: ${e.message}")
                        }
                        // Returns even when the start failed, so the FlVpnService path never runs
                        // once this path was chosen.
                        return
                    }
                }

                val vpnActive = SavedParams.isVpnActive
                val running = AppStates.isRunning()
                if (!vpnActive || !running) return
                if (hasVpnTransport(context)) return

                val needsPermission = VpnService.prepare(context) != null
                // Without consent nothing is started, and the saved active flag is cleared instead
                // of being left set.
                if (needsPermission) {

                    SavedParams.isVpnActive = false
                    return
                }
                // State is set to START before the start call and reset to STOP if that call
                // throws, so it is not left at START for a service that never launched.
                AppStates.vpnState.state = ToggleAction.START
                try {
                    val intent = Intent(context, FlVpnService::class.java)
                    ServiceStarter.startService(context, intent)
                } catch (e: Exception) {
                    Log.e("BootReceiver", "Failed to start FlVpnService: ${e.message}")
                    AppStates.vpnState.state = ToggleAction.STOP
                }
            }
        }
    }

    companion object {
        /**
         * True only when the active network carries a VPN transport; a missing service, network or
         * capabilities object all count as false.
         */
        private fun hasVpnTransport(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
}
