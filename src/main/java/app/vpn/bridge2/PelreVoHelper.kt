/*
 * Keeps a bundled OpenVPN service in step with settings saved in the Flutter shared preferences
 * store. getServerConfig turns the saved server choice and cached device config into a ServerPick.
 * startVpn sets an active flag and passes that pick to the service by intent. stopVpn clears the
 * flag and sends a stop intent only while the service still reports activity. isVpnActive reads
 * the flag back, so it reports the last start or stop request rather than asking the service.
 */
package app.vpn.bridge2

import android.content.Context
import android.content.Intent
import app.vpn.bridge.ConnectionState
import app.vpn.bridge.ServerPick
import compat.ServiceStarter
import com.pelrevo.app.openvpn.OmenOpenVpnService
import java.io.File
import org.json.JSONObject

/**
 * Helper methods for starting and stopping the bundled OpenVPN service.
 */
object PelreVoHelper {

    fun getServerConfig(context: Context): ServerPick? {
        try {
            // Check if bundled OpenVPN binary is available
            val nativeLibDir = context.applicationInfo.nativeLibraryDir
            // Returns no pick when the packaged executable is absent from the native library
            // directory.
            if (!File(nativeLibDir, "libovpnexec.so").exists()) return null

            val prefs = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
            )
            val serverUrl = prefs.getString("flutter.omen_openvpn_server", null)
                ?: return null

            // Numeric server id: the saved value without an optional "node:" prefix, up to the first '/'
            val stripped = if (serverUrl.startsWith("node:")) serverUrl.substring(5) else serverUrl
            val slash = stripped.indexOf('/')
            val hostPart = if (slash != -1) stripped.substring(0, slash) else stripped
            // Example: "node:12/udp" becomes "12/udp", is cut to "12" and gives id 12, while a
            // non-numeric part such as "abc" ends the lookup with null.
            val serverId = hostPart.toIntOrNull() ?: return null

            // Read the server's OpenVPN config from the cached device config
            val configJson = prefs.getString("flutter.omen_device_config", null) ?: return null
            // A malformed JSON string throws here and is caught below, so it also yields null.
            val servers = JSONObject(configJson).optJSONArray("servers") ?: return null

            for (i in 0 until servers.length()) {
                val server = servers.optJSONObject(i) ?: continue
                // Entries without an id default to -1, and the first entry with a matching id
                // decides the result.
                if (server.optInt("id", -1) == serverId) {
                    // A missing or blank openvpn field returns null at once instead of trying
                    // later entries with the same id.
                    val ovpnConfig = server.optString("openvpn", "").takeIf { it.isNotBlank() }
                        ?: return null
                    return ServerPick(serverUrl, ovpnConfig)
                }
            }
            return null
        } catch (e: Throwable) {
            return null
        }
    }

    fun startVpn(context: Context, pick: ServerPick) {
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        // The flag is set before the service is started, whether or not the start succeeds.
        prefs.edit().putBoolean("omen_openvpn_active", true).apply()

        val intent = Intent(context, OmenOpenVpnService::class.java).apply {
            action = "com.pelrevo.app.openvpn.START"
            putExtra("config", pick.config)
            putExtra("server", pick.server)
        }
        ServiceStarter.startService(context, intent)
    }

    fun stopVpn(context: Context) {
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        prefs.edit().putBoolean("omen_openvpn_active", false).apply()

        val status = OmenOpenVpnService.connectionStatus
        val bridgeRunning = OmenOpenVpnService.running

        // Only send STOP while the service is not idle or is still running
        if (status.state == ConnectionState.IDLE && !bridgeRunning) {
            return
        }

        try {
            val intent = Intent(context, OmenOpenVpnService::class.java).apply {
                action = "com.pelrevo.app.service.STOP"
            }
            // Unlike startVpn this calls startService directly, and any exception it throws is
            // swallowed.
            context.startService(intent)
        } catch (_: Throwable) {}
    }

    fun isVpnActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        // Defaults to false when neither startVpn nor stopVpn has written the flag yet.
        return prefs.getBoolean("omen_openvpn_active", false)
    }
}
