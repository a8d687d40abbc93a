/*
 * Tests OmenOpenVpnService: starting and stopping it under Robolectric, and its
 * management-interface parser fed with scripted lines through FakeSocket. Status changes are
 * collected in seen through the static instance callback. The static running, instance and
 * connectionStatus fields outlive a service, so they are reset after each test. startConnects runs
 * the program in stubs/openvpn with shadow tun and socket classes on real threads, so its waits
 * poll with a 20 s limit.
 */
package com.pelrevo.app.openvpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.LocalSocket
import androidx.work.WorkManager
import app.vpn.bridge.ConnectionState.*
import app.vpn.bridge.VpnStatus
import com.pelrevo.app.common.SavedParams
import com.sun.net.httpserver.HttpServer
import host.ShadowLocalServerSocket
import host.ShadowLocalSocket
import host.ShadowTunBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class OmenOpenVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
    private val seen = CopyOnWriteArrayList<VpnStatus>()

    /** Input written by the test; what the service sends is kept. */
    class FakeSocket(lines: List<String>) : LocalSocket() {
        // The trailing newline also ends the last line, so every scripted line is read; the stream
        // then ends and readManagementStream returns.
        private val input = lines.joinToString("\n", postfix = "\n").byteInputStream()
        val sent = ByteArrayOutputStream()
        override fun getInputStream() = input
        override fun getOutputStream() = sent
    }

    private fun OmenOpenVpnService.feed(vararg lines: String): String {
        val socket = FakeSocket(lines.toList())
        // Set before reading so the service's replies land in this socket's sent buffer.
        managementSocket = socket
        readManagementStream(socket)
        return socket.sent.toString()
    }

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)

    private fun start(config: String = "client"): OmenOpenVpnService {
        // instance receives every status the service reports, and the test keeps them in seen.
        OmenOpenVpnService.instance = { seen += it }
        val intent = Intent(app, OmenOpenVpnService::class.java).setAction("com.pelrevo.app.openvpn.START")
            .putExtra("config", config).putExtra("server", "node:7")
        // create and then startCommand with start id 1 run onCreate and onStartCommand with the
        // START intent.
        return Robolectric.buildService(OmenOpenVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 s, then asserts, so a timeout fails with the condition
        // still false.
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(done())
    }

    @After
    fun reset() {
        OmenOpenVpnService.instance = null
        OmenOpenVpnService.running = false
        OmenOpenVpnService.connectionStatus = VpnStatus(IDLE)
    }

    @Test
    fun startGoesForegroundStopsCoreVpnAndEndsInErrorHere() {
        SavedParams.isVpnActive = true
        val service = start()
        // The thread that fails here may already have left the foreground; the id stays.
        assertEquals(3, shadowOf(service).lastForegroundNotificationId)
        // Starting clears the core VPN's active flag, sends STOP to the core service and enqueues
        // the omen_inbox_fast work.
        assertFalse(SavedParams.isVpnActive)
        assertEquals("com.pelrevo.app.service.STOP", shadowOf(app).nextStartedService.action)
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("omen_inbox_fast").get().isEmpty())
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf(CONNECTING, ERROR), seen.map { it.state })
    }

    @Test
    fun deviceLimitStopsTheTunnelWithAnAlert() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers once START has finished setting up, as a real server would.
        server.createContext("/") { Thread.sleep(500); it.sendResponseHeaders(409, 12); it.responseBody.use { b -> b.write("device_limit".toByteArray()) } }
        server.start()
        // Points the service's check-in at this server; the property is cleared in finally so
        // later tests do not post here.
        System.setProperty("omen.checkin.base", "http://127.0.0.1:${server.address.port}")
        prefs.edit().putString("flutter.omen_activation_key", "k").commit()
        try {
            val service = start()
            // The device-limit answer clears checkInJob, sets the status back to IDLE and stops
            // the service.
            waitFor { service.checkInJob == null && OmenOpenVpnService.connectionStatus.state == IDLE }
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The device-limit alert tells the user why.
            assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(900))
        } finally {
            System.clearProperty("omen.checkin.base")
            server.stop(0)
        }
    }

    @Test
    fun stopAndRevokeClearTheFlagAndGoIdle() {
        val controller = Robolectric.buildService(OmenOpenVpnService::class.java).create()
        // Both stop paths run on one service: a STOP intent through onStartCommand, and onRevoke.
        for (stop in listOf({ controller.withIntent(Intent("com.pelrevo.app.service.STOP")).startCommand(0, 1) }, { controller.get().onRevoke() })) {
            // The flag and the CONNECTED status are set again before each path, so both paths must
            // clear them.
            prefs.edit().putBoolean("omen_openvpn_active", true).commit()
            OmenOpenVpnService.connectionStatus = VpnStatus(CONNECTED)
            stop()
            assertFalse(prefs.getBoolean("omen_openvpn_active", true))
            assertEquals(IDLE, OmenOpenVpnService.connectionStatus.state)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class, ShadowLocalServerSocket::class])
    fun startConnects() {
        ShadowVpnService.setPrepareResult(null)
        // The program is taken from the stubs/openvpn folder, relative to the working directory.
        app.applicationInfo.nativeLibraryDir = File("stubs/openvpn").absolutePath
        // The socket path File(cacheDir, "") is the cache folder itself (its path holds the test's name, kept short for
        // a socket path): empty it once WorkManager's database, whose lock file lands there, is open.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("omen_inbox_fast").get()
        app.cacheDir.deleteRecursively()
        val service = start("client\nifconfig 10.8.0.2 255.255.255.0\nroute 10.9.0.0 255.255.0.0\ndhcp-option DNS 10.8.0.1\n")
        waitFor { OmenOpenVpnService.connectionStatus.bytesIn > 0 }
        assertEquals("10.8.0.2/24 routes 0.0.0.0/0 0:0:0:0:0:0:0:0/0 dns 10.8.0.1", ShadowTunBuilder.made.single().toString())
        val first = OmenOpenVpnService.connectionStatus
        // Then the counts grow and the notification gets its speed line.
        waitFor { OmenOpenVpnService.connectionStatus.let { it.bytesIn > first.bytesIn && it.bytesOut > first.bytesOut } &&
            shown().extras.getCharSequence(Notification.EXTRA_TEXT) != null }
        // distinct drops repeated CONNECTING or CONNECTED reports and keeps their order.
        assertEquals(listOf(CONNECTING, CONNECTED), seen.map { it.state }.distinct())
        assertTrue(first.bytesOut > 0)
        val program = service.process!!
        service.onStartCommand(Intent("com.pelrevo.app.service.STOP"), 0, 2)
        // The STOP command, with start id 2, ends the program's process within 10 s.
        assertTrue(program.waitFor(10, TimeUnit.SECONDS))

        // A config the program rejects (no netmask) ends it before it connects: the start ends in error.
        seen.clear()
        val rejected = start("client\nifconfig 10.8.0.2\n")
        waitFor { shadowOf(rejected).isStoppedBySelf }
        assertEquals(listOf(CONNECTING, ERROR), seen.map { it.state })
    }

    @Test
    fun passwordAndFatalEndInError() {
        val service = Robolectric.setupService(OmenOpenVpnService::class.java)
        OmenOpenVpnService.instance = { seen += it }
        service.feed(">PASSWORD:Verification Failed: 'Auth'", ">FATAL:cannot open tun")
        // A PASSWORD verification failure reports ERROR with the message auth; FATAL reports ERROR
        // with the text after the colon.
        assertEquals(listOf(ERROR to "auth", ERROR to "cannot open tun"), seen.map { it.state to it.message })
    }

    @Test
    fun everyNeedOkIsAnswered() {
        val service = Robolectric.setupService(OmenOpenVpnService::class.java)
        fun need(token: String, msg: String) = ">NEED-OK:Need '$token' confirmation MSG:$msg"

        // An IFCONFIG with net30 topology keeps only the local address as a /32 and takes 1400 as
        // the MTU; the needok reply carries an empty answer.
        assertEquals("needok 'IFCONFIG' \n", service.feed(need("IFCONFIG", "10.8.0.6 10.8.0.5 1400 net30")))
        assertEquals(listOf("10.8.0.6" to 32, 1400), listOf(service.ipv4Address, service.mtu))

        val sent = service.feed(
            need("PROTECTFD", "protect_fd_nonlocal"),
            need("DNSSERVER", "10.8.0.1"),
            need("DNSDOMAIN", "vpn.lan"),
            need("ROUTE", "10.0.0.0 255.0.0.0"),
            need("ROUTE6", "fd00::/8"),
            need("IFCONFIG", "10.8.0.2 255.255.255.0 1500 subnet"),
            need("IFCONFIG6", "fd00::2/64 1500"),
            need("PERSIST_TUN_ACTION", "x"),
        )
        // Every request gets the same empty needok reply except PERSIST_TUN_ACTION, which is
        // answered OPEN_BEFORE_CLOSE.
        assertEquals("PROTECTFD DNSSERVER DNSDOMAIN ROUTE ROUTE6 IFCONFIG IFCONFIG6".split(" ")
            .joinToString("") { "needok '$it' \n" } + "needok 'PERSIST_TUN_ACTION' OPEN_BEFORE_CLOSE\n", sent)
        assertEquals(listOf(listOf("10.8.0.1"), "vpn.lan", "10.8.0.2" to 24, 1500),
            listOf(service.dnsServers, service.dnsDomain, service.ipv4Address, service.mtu))

        // The host JVM cannot parse addresses for the tun builder: a fresh service with DNS only.
        val fresh = Robolectric.setupService(OmenOpenVpnService::class.java)
        fresh.dnsServers += "10.8.0.1"
        assertEquals("needok 'OPENTUN' cancel\n", fresh.feed(need("OPENTUN", "tun")))
    }

    @Test
    fun prefixLengthCountsMaskBits() {
        // Each 255 octet adds 8 bits and 252, binary 11111100, adds 6, so the two masks give 24
        // and 30; ::1 gives 32.
        assertEquals(listOf(24, 30, 32), listOf("255.255.255.0", "255.255.255.252", "::1").map(OmenOpenVpnService::prefixLength))
    }
}
