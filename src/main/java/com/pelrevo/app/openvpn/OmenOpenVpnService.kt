/*
 * Runs an OpenVPN native executable as a child process and drives it over a Unix management socket
 * to provide the device VPN. onStartCommand tears down any previous session, bumps a generation
 * counter and runs startOpenVpn on a worker thread. That thread launches the process, feeds it
 * management directives plus the config on stdin, accepts its management connection and loops in
 * readManagementStream, which turns events into StatusBus updates and answers NEED-OK requests.
 * Address, route and DNS settings are collected until OPENTUN, when sendTunToClient establishes
 * the tun and passes its descriptor back. Instance fields are shared between the start thread, the
 * retry thread and service callbacks, and the generation check stops a superseded thread from
 * touching a newer session.
 */
package com.pelrevo.app.openvpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.work.ExistingWorkPolicy
import com.pelrevo.app.common.AppLanguage
import com.pelrevo.app.common.DeviceCheckIn
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.common.buildServiceNotification
import com.pelrevo.app.common.ensureNotificationChannel
import com.pelrevo.app.common.formatSpeedLine
import com.pelrevo.app.common.startForegroundSafely
import com.pelrevo.app.service.FlVpnService
import com.pelrevo.app.service.R
import compat.ServiceStarter
import dispatch.StatusListener
import app.inbox.InboxNotifier
import kotlinx.coroutines.Job
import statusbus.StatusBus
import app.vpn.bridge.ConnectionState
import app.vpn.bridge.ProcessStateTask
import app.vpn.bridge.VpnStatus
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.concurrent.thread

class OmenOpenVpnService : VpnService() {
    companion object {
        /**
         * Read by buildAndShow: while false no notification updates are posted. Set on START and
         * cleared on every full stop.
         */
        @Volatile
        var running: Boolean = false

        /**
         * Last published status, read to skip repeated CONNECTING updates and to gate byte counts;
         * nothing in this class assigns it, since changes are published through
         * StatusBus.setStatus.
         */
        @Volatile
        var connectionStatus: VpnStatus = VpnStatus(ConnectionState.IDLE)

        @Volatile
        var instance: StatusListener? = null

        fun prefixLength(address: String): Int {
            val inet = InetAddress.getByName(address)
            if (inet !is Inet4Address) {
                return 32
            }
            var bits = 0
            for (byte in inet.address) {
                // Masking with 0xff stops a signed byte such as 255 (stored as -1) from
                // sign-extending into 32 set bits.
                bits += Integer.bitCount(byte.toInt() and 0xff)
            }
            return bits
        }
    }

    // State
    @Volatile var process: Process? = null
    /**
     * Management connection accepted from the child; sendCommand does nothing while it is null.
     */
    @Volatile var managementSocket: LocalSocket? = null
    /**
     * Listening socket and its raw descriptor, kept only until the child connects, so
     * closeServerSocket can shut them down from another thread.
     */
    @Volatile var serverSocket: LocalServerSocket? = null
    @Volatile var serverFd: FileDescriptor? = null
    /**
     * Currently established tun; only openTunnel, sendTunToClient and closeTunnel replace it.
     */
    var tunDescriptor: ParcelFileDescriptor? = null
    var serverName: String? = null
    /**
     * Set by stopVpn before teardown, so errors and exits caused by a deliberate stop are not
     * reported as failures; cleared again only when a new START takes over.
     */
    @Volatile var stopRequested: Boolean = false
    /**
     * Incremented on each START. Each worker thread carries the value it was started with, and
     * isCurrentGeneration compares it, so a superseded thread does no cleanup.
     */
    @Volatile var generation: Int = 0
    var checkInJob: Job? = null
    /**
     * Config kept for retryConnection, which restarts with the same text. retryCount caps those
     * restarts at five and is reset on START and on each CONNECTED state.
     */
    var pendingConfig: String? = null
    var retryCount: Int = 0
    /**
     * True once a CONNECTED state was seen in this generation; only then can an unexpected exit
     * lead to a retry. Retries do not clear it.
     */
    @Volatile var connected: Boolean = false

    // Pending tun config gathered from management events
    var ipv4Address: Pair<String, Int>? = null
    /**
     * Each address pair is host and prefix length. These fields fill up from NEED-OK requests and
     * are consumed by sendTunToClient.
     */
    var ipv6Address: Pair<String, Int>? = null
    /**
     * Overwritten by the MTU field of IFCONFIG or IFCONFIG6. stopVpn does not reset it, so a new
     * session keeps the last value until one arrives.
     */
    var mtu: Int = 1500
    val ipv4Routes: MutableList<Pair<String, Int>> = mutableListOf()
    val ipv6Routes: MutableList<Pair<String, Int>> = mutableListOf()
    val dnsServers: MutableList<String> = mutableListOf()
    var dnsDomain: String? = null
    /**
     * String form of the settings list at the time the current tun was built; PERSIST_TUN_ACTION
     * compares it with freshly collected settings to decide whether the tun can be reused.
     */
    var tunConfigSignature: String? = null

    // Speed tracking
    var trafficSample: Pair<Long, Long>? = null
    /**
     * trafficSample holds the previous in/out byte totals and lastSampleTime records when they
     * arrived, so each BYTECOUNT can be turned into a rate.
     */
    var lastSampleTime: Long = 0L

    /**
     * Applies per-app routing from a comma-separated preference. Entries are trimmed and blanks
     * dropped, so raw " a.b , ,c.d" yields [a.b, c.d]. In accept mode with at least one package,
     * only those apps use the tunnel; otherwise this app and every listed app are excluded.
     */
    fun applyAppRules(builder: Builder) {
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        val raw = prefs.getString("flutter.omen_app_rules", "") ?: ""
        val packages =
            raw.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() && it != packageName }
        // Any mode value other than exactly accept, including a missing one, counts as reject.
        val accept = prefs.getString("flutter.omen_app_rules_mode", "reject") == "accept"
        // This app's own package was filtered out above, so in accept mode it is never allowed
        // into the tunnel. An empty accept list falls through to the reject branch.
        if (accept && packages.isNotEmpty()) {
            for (pkg in packages) {
                // Each add is wrapped, so one uninstalled or rejected package does not abort the
                // rest. The builder takes either allowed or disallowed apps, never both, which is
                // why the branches are exclusive.
                runCatching { builder.addAllowedApplication(pkg) }
            }
        } else {
            // Excluding this app keeps its own traffic off the tunnel in reject mode.
            runCatching { builder.addDisallowedApplication(packageName) }
            for (pkg in packages) {
                runCatching { builder.addDisallowedApplication(pkg) }
            }
        }
    }

    /**
     * Opens a placeholder tun routing all traffic, used as a kill switch
     * while OpenVPN is restarted after an unexpected exit.
     */
    fun openTunnel(): Boolean {
        // Returns true at once if any tun already exists, so a real tun is kept rather than
        // replaced. Any exception from the builder becomes false, which makes startOpenVpn's
        // finally block stop instead of retrying.
        return runCatching {
            if (tunDescriptor != null) return true
            val builder = Builder()
                .setSession("")
                .addAddress("", 32)
                .addRoute("0.0.0.0", 0)
            // The IPv6 address and default route are optional: if the builder rejects them, the
            // placeholder still captures IPv4.
            runCatching { builder.addAddress("", 128) }
            runCatching { builder.addRoute("::", 0) }
            applyAppRules(builder)
            val pfd = builder.establish() ?: return false
            tunDescriptor = pfd
            // With no signature, the next PERSIST_TUN_ACTION answers OPEN_BEFORE_CLOSE, so the
            // restarted core gets a real tun instead of reusing this placeholder.
            tunConfigSignature = null
            true
        }.getOrDefault(false)
    }

    /**
     * Shuts down the raw descriptor before closing the LocalServerSocket, so a thread blocked in
     * accept in startOpenVpn is released. Both fields are nulled, so repeated calls do nothing
     * more.
     */
    fun closeServerSocket() {
        serverFd?.let { fd ->
            runCatching { Os.shutdown(fd, OsConstants.SHUT_RDWR) }
        }
        serverFd = null
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    /**
     * Closing the tun also drops its signature, so a later PERSIST_TUN_ACTION cannot answer
     * NOACTION for a descriptor that no longer exists.
     */
    fun closeTunnel() {
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
        tunConfigSignature = null
    }

    /**
     * Synchronized, so commands from the reader thread, the start thread and stopVpn do not
     * interleave on the socket. Each command gets a trailing newline; with no socket, or on an
     * IOException, it is dropped.
     */
    @Synchronized
    fun sendCommand(command: String) {
        try {
            val socket = managementSocket ?: return
            val stream: OutputStream = socket.outputStream ?: return
            stream.write("$command\n".toByteArray())
            stream.flush()
        } catch (error: IOException) {
            // Write failures are ignored.
        }
    }

    /**
     * Builds the foreground notification from the stored title preference and the connectedSince
     * time of the current status. The subtitle carries a speed or blocked line.
     */
    fun buildNotification(subtitle: String?): Notification {
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        // Falls back to an empty title when none is stored.
        val title = prefs.getString("flutter.omen_notification_title", null)?.takeIf { it.contains("") } ?: ""
        return buildServiceNotification(
            smallIconRes = R.drawable.ic_notification,
            title = title,
            subtitle = subtitle,
            connectedSince = connectionStatus.connectedSince,
        )
    }

    /**
     * Protects a socket descriptor received from the OpenVPN process so its
     * traffic bypasses the tunnel, then closes the received descriptor.
     */
    fun protectSocket(fd: FileDescriptor) {
        // protect is applied to a duplicate descriptor, then both the duplicate and the received
        // original are closed. Any failure is only logged and never propagated to the caller.
        try {
            val dup = ParcelFileDescriptor.dup(fd)
            if (!protect(dup.fd)) {
                Log.w("OmenOpenVPN", "could not protect socket")
            }
            dup.close()
            Os.close(fd)
        } catch (error: Exception) {
            Log.w("OmenOpenVPN", "protect failed: ${error.message}")
        }
    }

    /**
     * Reads the management stream until it ends, splits it into lines and dispatches each one.
     * Lines are buffered across reads, so a line split over two 4096-byte chunks is handled only
     * once its newline arrives. Returns normally when the child closes the socket; I/O errors
     * propagate to startOpenVpn.
     */
    @Throws(IOException::class)
    fun readManagementStream(socket: LocalSocket) {
        val stream = socket.inputStream
        val chunk = ByteArray(4096)
        val pending = StringBuilder()
        // Descriptors passed as ancillary data wait here until a PROTECTFD request takes the
        // oldest one.
        val fds = ArrayDeque<FileDescriptor>()
        while (true) {
            val read = stream.read(chunk)
            if (read < 0) break
            // Keep every received fd in arrival order; one is taken per
            // PROTECTFD request.
            socket.ancillaryFileDescriptors?.let { fds.addAll(it) }
            pending.append(String(chunk, 0, read))
            while (true) {
                val newline = pending.indexOf('\n')
                if (newline < 0) break
                // Both LF and CRLF endings are accepted. The line is removed from the buffer
                // before it is handled, so continue moves on to the next line.
                val line = pending.substring(0, newline).trimEnd('\r')
                pending.delete(0, newline + 1)
                when {
                    // Real-time messages have the form >TYPE:payload; a line without a colon is
                    // skipped.
                    line.startsWith(">") -> {
                        val colon = line.indexOf(':')
                        if (colon < 0) continue
                        val type = line.substring(1, colon)
                        val payload = line.substring(colon + 1)
                        when (type) {
                            // Log lines are not used.
                            "LOG" -> Unit

                            "STATE" -> {
                                // The payload's second comma field is the state name; the third is
                                // its description, which EXITING uses as the error message.
                                val parts = payload.split(',')
                                val state = parts.getOrNull(1) ?: continue
                                when (state) {
                                    "RECONNECTING" ->
                                        if (connectionStatus.state != ConnectionState.CONNECTING) {
                                            StatusBus.setStatus(
                                                VpnStatus(ConnectionState.CONNECTING, serverName),
                                            )
                                        }

                                    "CONNECTED" -> {
                                        StatusBus.setStatus(
                                            VpnStatus(
                                                ConnectionState.CONNECTED,
                                                serverName,
                                                connectedSince = System.currentTimeMillis(),
                                            ),
                                        )
                                        // A successful connect enables retries after unexpected
                                        // exits and resets the retry budget. It also drops the old
                                        // traffic sample, so the first rate is not computed across
                                        // the gap.
                                        connected = true
                                        retryCount = 0
                                        trafficSample = null
                                        buildAndShow(null)
                                    }

                                    "EXITING" -> {
                                        // An exit during a requested stop is expected and is not
                                        // reported.
                                        if (!stopRequested) {
                                            StatusBus.setStatus(
                                                VpnStatus(
                                                    ConnectionState.ERROR,
                                                    serverName,
                                                    message = parts.getOrNull(2),
                                                ),
                                            )
                                        }
                                    }

                                    "GET_CONFIG", "ASSIGN_IP", "AUTH",
                                    "WAIT", "TCP_CONNECT",
                                    "ADD_ROUTES", "RESOLVE",
                                    ->
                                        if (connectionStatus.state != ConnectionState.CONNECTING) {
                                            StatusBus.setStatus(
                                                VpnStatus(ConnectionState.CONNECTING, serverName),
                                            )
                                        }

                                    else -> Unit
                                }
                            }

                            "HOLD" -> {
                                // The child was started with management-hold, so it waits until
                                // this release arrives.
                                if (type == "HOLD") {
                                    // Release the hold, then enable byte counts
                                    // and state notifications.
                                    sendCommand("hold release")
                                    sendCommand("bytecount 2")
                                    sendCommand("state on")
                                }
                            }

                            "BYTECOUNT" -> {
                                val counts = payload.split(',')
                                // Counts are used only when there are exactly two fields and the
                                // status is connected, so byte counts during a reconnect update
                                // neither the status nor the speed line.
                                if (counts.size == 2 &&
                                    connectionStatus.state == ConnectionState.CONNECTED
                                ) {
                                    val bytesIn = payload.split(',').getOrNull(0)?.toLongOrNull() ?: 0L
                                    val bytesOut = payload.split(',').getOrNull(1)?.toLongOrNull() ?: 0L
                                    val current = connectionStatus
                                    // Republishes the current status with only the byte totals
                                    // replaced.
                                    StatusBus.setStatus(
                                        VpnStatus(
                                            current.state,
                                            current.server,
                                            current.connectedSince,
                                            bytesIn,
                                            bytesOut,
                                            current.message,
                                        ),
                                    )
                                    val now = System.currentTimeMillis()
                                    val last = trafficSample
                                    // A rate needs a previous sample and a strictly later
                                    // timestamp, which avoids dividing by zero elapsed time.
                                    if (last != null && now > lastSampleTime) {
                                        // If the inbound total dropped, the counters were reset
                                        // and no rate is shown. Example: a previous total of 1000
                                        // in and a new total of 3000 in, 2000 ms later, gives
                                        // (3000-1000)/2.0 = 1000 bytes per second.
                                        if (bytesIn >= last.first) {
                                            val elapsed = (now - lastSampleTime) / 1000.0
                                            buildAndShow(
                                                formatSpeedLine(
                                                    ((bytesIn - last.first) / elapsed).toLong(),
                                                    ((bytesOut - last.second) / elapsed).toLong(),
                                                ),
                                            )
                                        }
                                    }
                                    // The sample is stored even when no rate was shown, so the
                                    // next rate is measured from here.
                                    trafficSample = bytesIn to bytesOut
                                    lastSampleTime = now
                                }
                            }

                            "PASSWORD" -> {
                                // Only a failed verification is reported, with the message auth;
                                // other password requests get no command in reply here.
                                if (type == "PASSWORD" &&
                                    payload.startsWith("Verification Failed")
                                ) {
                                    StatusBus.setStatus(
                                        VpnStatus(
                                            ConnectionState.ERROR,
                                            serverName,
                                            message = "auth",
                                        ),
                                    )
                                }
                            }

                            "FATAL" -> {
                                StatusBus.setStatus(
                                    VpnStatus(
                                        ConnectionState.ERROR,
                                        serverName,
                                        message = payload,
                                    ),
                                )
                            }

                            "NEED-OK" -> {
                                // The request name is the text between the first two single
                                // quotes. A payload containing 'IFCONFIG' and then MSG: with
                                // fields gives token IFCONFIG and, as msg, the text after MSG:.
                                val quote1 = payload.indexOf('\'')
                                val quote2 = payload.indexOf('\'', quote1 + 1)
                                if (quote1 < 0 || quote2 < 0) continue
                                val token = payload.substring(quote1 + 1, quote2)
                                // The message follows "MSG:", or else the first ':'.
                                val msg = payload.substringAfter("MSG:", "")
                                    .ifEmpty { payload.split(":", limit = 2).getOrElse(1) { "" } }
                                // Every request is answered, also when handling it failed.
                                val reply = try {
                                    when (token) {
                                        "PROTECTFD" -> {
                                            // Takes the oldest received descriptor; if none has
                                            // arrived, nothing is protected and the empty reply is
                                            // still sent.
                                            fds.removeFirstOrNull()?.let { protectSocket(it) }
                                            ""
                                        }

                                        "DNSSERVER" -> {
                                            // DNS servers accumulate across requests until
                                            // sendTunToClient clears them.
                                            dnsServers.add(msg.trim())
                                            ""
                                        }

                                        "DNSDOMAIN" -> {
                                            dnsDomain = msg.trim()
                                            ""
                                        }

                                        "ROUTE" -> {
                                            val parts = msg.trim().split(*charArrayOf())
                                            if (parts.size >= 2) {
                                                // The route's second field is a netmask and is
                                                // converted with prefixLength.
                                                ipv4Routes.add(parts[0] to prefixLength(parts[1]))
                                            }
                                            ""
                                        }

                                        "ROUTE6" -> {
                                            val parts = msg.trim().split(*charArrayOf())[0].split(*charArrayOf())
                                            if (parts.size == 2) {
                                                // toInt throws on a non-numeric prefix; the catch
                                                // below turns that into an empty reply.
                                                ipv6Routes.add(parts[0] to parts[1].toInt())
                                            }
                                            ""
                                        }

                                        "IFCONFIG" -> {
                                            val fields = msg.trim().split(' ')
                                            // With "subnet" the second field is a netmask;
                                            // otherwise the address is a /32.
                                            var prefix = 32
                                            if (fields.getOrNull(3) == "subnet") {
                                                prefix = prefixLength(fields[1])
                                            }
                                            ipv4Address = fields[0] to prefix
                                            fields.getOrNull(2)?.toIntOrNull()?.let { mtu = it }
                                            ""
                                        }

                                        "IFCONFIG6" -> {
                                            val fields = msg.trim().split(*charArrayOf())
                                            val addressParts = fields[0].split(*charArrayOf())
                                            if (addressParts.size == 2) {
                                                // A non-numeric prefix throws here and is answered
                                                // with an empty reply by the catch below.
                                                ipv6Address = addressParts[0] to addressParts[1].toInt()
                                            }
                                            fields.getOrNull(1)?.toIntOrNull()?.let { mtu = it }
                                            ""
                                        }

                                        // On success the reply was already sent with the tun fd.
                                        "OPENTUN" ->
                                            if (sendTunToClient(token)) continue else "cancel"

                                        "PERSIST_TUN_ACTION" -> {
                                            // NOACTION keeps the current tun when the collected
                                            // settings match those it was built with. Any
                                            // difference, or a missing tun, asks for a new tun to
                                            // be opened before the old one is closed.
                                            if (tunDescriptor != null && tunConfigSignature ==
                                                listOf(
                                                    ipv4Address, ipv6Address, mtu,
                                                    ipv4Routes, ipv6Routes, dnsServers, dnsDomain,
                                                ).toString()
                                            ) {
                                                "NOACTION"
                                            } else {
                                                "OPEN_BEFORE_CLOSE"
                                            }
                                        }

                                        "" -> {
                                            dnsServers.add(msg.trim())
                                            ""
                                        }

                                        else -> ""
                                    }
                                } catch (error: Exception) {
                                    // A failing handler, such as one given a bad number, is logged
                                    // and answered with an empty reply, so the core is not left
                                    // waiting.
                                    Log.w("OmenOpenVPN", "NEED-OK $token failed: ${error.message}")
                                    ""
                                }
                                // The reply goes after the quoted token; an empty reply leaves
                                // just the token.
                                sendCommand("needok '$token' $reply")
                            }
                        }
                    }

                    // Protect requests can also arrive as plain lines. They are handled like the
                    // NEED-OK form but get no reply.
                    line.startsWith("PROTECTFD: ") -> {
                        fds.removeFirstOrNull()?.let { protectSocket(it) }
                    }
                }
            }
        }
    }

    /**
     * Tears down the management connection and, while fewer than five retries have been used,
     * restarts the core with the saved config under the same generation. After five retries with
     * no CONNECTED state in between, the next exit finds retryCount 5 and publishes an error with
     * the message blocked instead.
     */
    fun retryConnection(currentGeneration: Int) {
        closeServerSocket()
        runCatching { managementSocket?.close() }
        managementSocket = null
        process = null
        val config = pendingConfig
        if (config != null && retryCount < 5) {
            retryCount += 1
            StatusBus.setStatus(VpnStatus(ConnectionState.CONNECTING, serverName))
            // The placeholder tun stays up during the retry, and the notification shows the
            // blocked line.
            buildAndShow(
                AppLanguage.localized(this)
                    .getString(com.pelrevo.app.common.R.string.notification_blocked),
            )
            // A fresh thread is used because this runs from the finally block of the thread whose
            // session just ended.
            thread(name = "omen-openvpn-retry") {
                startOpenVpn(config, currentGeneration)
            }
            return
        }
        StatusBus.setStatus(
            VpnStatus(
                ConnectionState.ERROR,
                serverName,
                message = "blocked",
            ),
        )
        buildAndShow(
            AppLanguage.localized(this)
                .getString(com.pelrevo.app.common.R.string.notification_blocked),
        )
    }

    /**
     * Runs one core session on the calling thread: bind the management socket, launch the
     * executable with directives and config on stdin, wait for it to connect, then read events
     * until it exits. The finally block chooses between retrying behind a placeholder tun and
     * stopping the service, but only for the current generation.
     */
    fun startOpenVpn(config: String, currentGeneration: Int) {
        val socketPath = File(cacheDir, "").absolutePath
        val socketFile = File(socketPath)
        // A stale socket file is deleted first, since binding to an existing path fails.
        socketFile.delete()

        try {
            val server = LocalSocket()
            server.bind(
                LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM),
            )
            // The listener wraps the already bound descriptor, which is also kept separately so
            // closeServerSocket can shut it down.
            val listener = LocalServerSocket(server.fileDescriptor)
            serverSocket = listener
            serverFd = server.fileDescriptor

            val executable = File(applicationInfo.nativeLibraryDir, "libovpnexec.so")
            val processBuilder =
                ProcessBuilder(
                    executable.absolutePath,
                    "--config",
                    "stdin",
                )
                    .redirectErrorStream(true)
            // The executable runs from the native library directory, with that directory on its
            // library path and the cache as its temporary directory.
            processBuilder.environment()["LD_LIBRARY_PATH"] = applicationInfo.nativeLibraryDir
            processBuilder.environment()["TMPDIR"] = cacheDir.absolutePath
            val child = processBuilder.start()
            process = child

            // use closes stdin after writing, which ends the config that the child reads from
            // stdin.
            child.outputStream.use { stream ->
                val init = StringBuilder("management ")
                init.append(socketPath)
                // These directives make the child connect to this socket as a management client,
                // ask for passwords over it and wait on a hold until released. They are written
                // before the config itself.
                init.append(
                    " unix\nmanagement-client\nmanagement-query-passwords\nmanagement-hold\n" +
                        "machine-readable-output\nallow-recursive-routing\nifconfig-nowarn\n" +
                        "setenv IV_GUI_VER \"Omen VPN\"\n",
                )
                init.append(config)
                // A final newline completes the last config line.
                if (!config.endsWith("\n")) {
                    init.append('\n')
                }
                stream.write(init.toString().toByteArray())
            }

            thread(name = "omen-openvpn-log") {
                // Drain the process output so the process never blocks on it.
                ProcessStateTask(this, child, 0).invoke()
            }

            // Blocks until the child connects. stopVpn's closeServerSocket releases it with an
            // exception, which lands in the catch below.
            val client = listener.accept()
            // Only one management client is accepted, so the listener is closed at once.
            closeServerSocket()
            managementSocket = client
            sendCommand("version 3")
            readManagementStream(client)

            // The stream ended: the core exited.
        } catch (error: Exception) {
            Log.w("OmenOpenVPN", "OpenVPN failed: ${error.message}")
            // Errors from a stopped or superseded session are not published.
            if (isCurrentGeneration(currentGeneration)) {
                StatusBus.setStatus(
                    VpnStatus(
                        ConnectionState.ERROR,
                        serverName,
                        message = error.message,
                    ),
                )
            }
        } finally {
            if (isCurrentGeneration(currentGeneration)) {
                // A retry happens only for an unexpected exit after a successful connect, with the
                // kill-switch preference on, and only if the placeholder tun could be held;
                // otherwise the session ends.
                if (!stopRequested && connected &&
                    getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                        .getBoolean("flutter.omen_kill_switch", false) &&
                    openTunnel()
                ) {
                    retryConnection(currentGeneration)
                } else {
                    closeTunnel()
                    // An earlier specific error, such as auth or a fatal message, is kept rather
                    // than overwritten with exited.
                    if (connectionStatus.state != ConnectionState.ERROR) {
                        StatusBus.setStatus(
                            VpnStatus(
                                ConnectionState.ERROR,
                                serverName,
                                message = "exited",
                            ),
                        )
                    }
                    // The foreground notification is removed and the service stops itself.
                    running = false
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    /** Build the real tun from collected management config and hand its
     *  FD to the core in reply to NEED-OK OPENTUN. */
    fun sendTunToClient(token: String): Boolean {
        // Builds the tun from the collected settings and, on success, sends its descriptor with
        // the NEED-OK reply. Returns false when the tun cannot be established or there is no
        // management socket, and the caller then answers cancel. IPv6 addresses and routes are
        // used only when the ipv6 preference is on; it defaults to true.
        val builder =
            Builder().setSession("").setMtu(mtu)
        val ipv6 =
            if (getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    .getBoolean("flutter.omen_ipv6", true)
            ) {
                ipv6Address
            } else {
                null
            }
        ipv4Address?.let { builder.addAddress(it.first, it.second) }
        ipv6?.let { builder.addAddress(it.first, it.second) }
        for (route in ipv4Routes) {
            runCatching { builder.addRoute(route.first, route.second) }
        }
        if (ipv6 != null) {
            for (route in ipv6Routes) {
                runCatching { builder.addRoute(route.first, route.second) }
            }
        }
        // An address with no pushed IPv4 routes gets a default route, so all IPv4 traffic goes
        // through the tun.
        if (ipv4Routes.isEmpty() && ipv4Address != null) {
            builder.addRoute("0.0.0.0", 0)
        }
        // With IPv6 off, all IPv6 is still routed into the tun, which has no IPv6 address, instead
        // of out through the physical network.
        if (ipv6 == null) {
            runCatching { builder.addRoute("::", 0) }
        }
        // IPv6 DNS servers, recognised by a colon, are dropped when IPv6 is off.
        for (dns in dnsServers.filter { ipv6 != null || !it.contains(':') }) {
            runCatching { builder.addDnsServer(dns) }
        }
        // The fallback applies only when nothing was pushed at all; servers filtered out above
        // still count as pushed.
        if (dnsServers.isEmpty()) {
            // Use 1.1.1.1 when no DNS server was pushed.
            builder.addDnsServer("1.1.1.1")
        }
        dnsDomain?.let { runCatching { builder.addSearchDomain(it) } }
        applyAppRules(builder)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // The old tun stays open until the new descriptor has been sent, so traffic always has a
        // tun in between.
        val oldTun = tunDescriptor
        val newTun = builder.establish()
        return try {
            if (newTun != null) {
                tunDescriptor = newTun
                // The signature is taken before the lists are cleared, so PERSIST_TUN_ACTION can
                // compare the next round of settings with it. The addresses and mtu are kept.
                tunConfigSignature =
                    listOf(
                        ipv4Address, ipv6Address, mtu,
                        ipv4Routes, ipv6Routes, dnsServers, dnsDomain,
                    ).toString()
                // Routes and DNS are cleared, so the next OPENTUN collects a fresh set instead of
                // adding to this one.
                ipv4Routes.clear()
                ipv6Routes.clear()
                dnsServers.clear()
                dnsDomain = null
                val socket = managementSocket
                if (socket != null) {
                    // Wrap the tun fd in a FileDescriptor so it can be sent
                    // as ancillary data over the management socket.
                    val tunFd = FileDescriptor()
                    // FileDescriptor has no public setter for its int value, so reflection sets it
                    // to the tun descriptor number.
                    tunFd.javaClass
                        .getDeclaredMethod("setInt$", Integer.TYPE)
                        .invoke(tunFd, newTun.fd)
                    // The descriptor goes out as ancillary data with the next command and is
                    // cleared afterwards, so later commands do not carry it.
                    socket.setFileDescriptorsForSend(arrayOf(tunFd))
                    sendCommand("needok '" + token + "")
                    socket.setFileDescriptorsForSend(null)
                    // The old tun is closed only after the new one has been handed over.
                    oldTun?.close()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } catch (error: Exception) {
            Log.w("OmenOpenVPN", "sending tun failed: ${error.message}")
            false
        }
    }

    /**
     * A thread's generation is current only if no stop is pending and no newer START has bumped
     * the counter.
     */
    fun isCurrentGeneration(currentGeneration: Int): Boolean {
        return !stopRequested && currentGeneration == generation
    }

    /**
     * Tears down the running session: asks the core to exit, destroys the process, closes the
     * sockets and the tun and drops the collected settings. With clearPreference it also releases
     * the check-in job, marks the service not running, publishes IDLE and removes the
     * notification. Without it, as before a new START, the notification and status are left alone.
     */
    fun stopVpn(clearPreference: Boolean) {
        stopRequested = true
        if (clearPreference) {
            checkInJob?.let {
                checkInJob = null
                DeviceCheckIn.release(this, it)
            }
        }
        // SIGINT goes through the management socket first, while it is still open; destroy then
        // runs on a separate thread rather than on the caller's.
        sendCommand("signal SIGINT")
        val child = process
        process = null
        if (child != null) {
            thread {
                runCatching { child.destroy() }
            }
        }
        // Closing the listener and the management socket unblocks the start thread in accept or in
        // its read loop. Its finally block then sees stopRequested and does nothing more.
        closeServerSocket()
        runCatching { managementSocket?.close() }
        managementSocket = null
        closeTunnel()
        ipv4Address = null
        ipv6Address = null
        ipv4Routes.clear()
        ipv6Routes.clear()
        dnsServers.clear()
        dnsDomain = null
        if (clearPreference) {
            running = false
            StatusBus.setStatus(VpnStatus(ConnectionState.IDLE))
            stopForeground(STOP_FOREGROUND_REMOVE)
            // 3 is the notification id also used by startForegroundSafely and buildAndShow.
            runCatching {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(3)
            }
        }
    }

    /**
     * Updates the foreground notification under id 3, and only while running, so a late event
     * after a stop cannot bring the notification back.
     */
    fun buildAndShow(subtitle: String?) {
        if (!running) return
        runCatching {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(3, buildNotification(subtitle))
        }
    }

    /**
     * running is cleared first, so buildAndShow calls from threads still running post nothing
     * during teardown.
     */
    override fun onDestroy() {
        running = false
        stopVpn(true)
        super.onDestroy()
    }

    /**
     * Called when the VPN permission is revoked. It records the session as inactive and then fully
     * stops it.
     */
    override fun onRevoke() {
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .edit().putBoolean("omen_openvpn_active", false).apply()
        stopVpn(true)
        stopSelf()
    }

    /**
     * Handles the START and STOP actions; any other action does nothing. START_NOT_STICKY keeps
     * the system from restarting the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.pelrevo.app.openvpn.START" -> {
                // Without a config, the service returns before entering the foreground.
                val config = intent.getStringExtra("config") ?: return START_NOT_STICKY
                serverName = intent.getStringExtra("server")
                running = true
                ensureNotificationChannel()
                val notification = buildNotification(null)
                val type =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    } else {
                        0
                    }
                // The service enters the foreground before any other work, as a started foreground
                // service must do promptly.
                startForegroundSafely(3, notification, type)
                // If the other VPN service is flagged active, its flag is cleared and it is sent
                // its STOP action.
                if (SavedParams.isVpnActive) {
                    SavedParams.isVpnActive = false
                    runCatching {
                        Intent(this, FlVpnService::class.java).also { stop ->
                            stop.action = "com.pelrevo.app.service.STOP"
                            ServiceStarter.startService(this, stop)
                        }
                    }
                }
                runCatching {
                    InboxNotifier.enqueueFast(this, ExistingWorkPolicy.KEEP)
                }
                checkInJob?.cancel()
                // The check-in loop's callback posts a notification and fully stops this service.
                checkInJob =
                    DeviceCheckIn.loop(this) {
                        DeviceCheckIn.notifyLimited(this, R.drawable.ic_notification)
                        stopVpn(true)
                        stopSelf()
                    }
                // Tears down any previous session without touching the notification. It sets
                // stopRequested, and the new generation is taken before stopRequested is cleared,
                // so the old thread sees a stale generation.
                stopVpn(false)
                val currentGeneration = ++generation
                stopRequested = false
                pendingConfig = config
                retryCount = 0
                connected = false
                StatusBus.setStatus(VpnStatus(ConnectionState.CONNECTING, serverName))
                // The core runs on its own thread because startOpenVpn blocks in accept and in the
                // read loop.
                thread(name = "omen-openvpn") {
                    startOpenVpn(config, currentGeneration)
                }
            }
            "com.pelrevo.app.service.STOP" -> {
                // STOP records the session as inactive, fully stops it and ends the service.
                getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    .edit().putBoolean("omen_openvpn_active", false).apply()
                stopVpn(true)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

}
