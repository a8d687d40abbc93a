package com.pelrevo.app.openvpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.LocalSocket
import androidx.work.WorkManager
import app.vpn.bridge.ConnectionState.*
import app.vpn.bridge.VpnStatus
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.common.formatSpeedLine
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmenOpenVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
    private val seen = CopyOnWriteArrayList<VpnStatus>()

    /** Input written by the test; what the service sends is kept. */
    class FakeSocket(lines: List<String>) : LocalSocket() {
        private val input = lines.joinToString("\n", postfix = "\n").byteInputStream()
        val sent = ByteArrayOutputStream()
        override fun getInputStream() = input
        override fun getOutputStream() = sent
    }

    private fun OmenOpenVpnService.feed(vararg lines: String): String {
        val socket = FakeSocket(lines.toList())
        managementSocket = socket
        readManagementStream(socket)
        return socket.sent.toString()
    }

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)

    private fun start(): OmenOpenVpnService {
        OmenOpenVpnService.instance = { seen += it }
        val intent = Intent(app, OmenOpenVpnService::class.java).setAction("com.pelrevo.app.openvpn.START")
            .putExtra("config", "client").putExtra("server", "node:7")
        return Robolectric.buildService(OmenOpenVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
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
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(SavedParams.isVpnActive)
        assertEquals("com.pelrevo.app.service.STOP", shadowOf(app).nextStartedService.action)
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("omen_inbox_fast").get().isEmpty())
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf(CONNECTING, ERROR), seen.map { it.state })
    }

    @Test
    fun deviceLimitStopsTheTunnel() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers once START has finished setting up, as a real server would.
        server.createContext("/") { Thread.sleep(500); it.sendResponseHeaders(409, 12); it.responseBody.use { b -> b.write("device_limit".toByteArray()) } }
        server.start()
        System.setProperty("omen.checkin.base", "http://127.0.0.1:${server.address.port}")
        prefs.edit().putString("flutter.omen_activation_key", "k").commit()
        try {
            val service = start()
            waitFor { service.checkInJob == null && OmenOpenVpnService.connectionStatus.state == IDLE }
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            System.clearProperty("omen.checkin.base")
            server.stop(0)
        }
    }

    @Test
    fun stopAndRevokeClearTheFlagAndGoIdle() {
        val controller = Robolectric.buildService(OmenOpenVpnService::class.java).create()
        for (stop in listOf({ controller.withIntent(Intent("com.pelrevo.app.service.STOP")).startCommand(0, 1) }, { controller.get().onRevoke() })) {
            prefs.edit().putBoolean("omen_openvpn_active", true).commit()
            OmenOpenVpnService.connectionStatus = VpnStatus(CONNECTED)
            stop()
            assertFalse(prefs.getBoolean("omen_openvpn_active", true))
            assertEquals(IDLE, OmenOpenVpnService.connectionStatus.state)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    fun managementStateAndCounters() {
        val service = Robolectric.setupService(OmenOpenVpnService::class.java)
        OmenOpenVpnService.running = true
        OmenOpenVpnService.instance = { seen += it }
        val sent = service.feed(
            ">HOLD:Waiting for hold release:0",
            ">STATE:1,WAIT,,,",
            ">STATE:2,CONNECTED,SUCCESS,10.8.0.2,1.2.3.4",
        )
        assertEquals("hold release\nbytecount 2\nstate on\n", sent)
        assertEquals(listOf(CONNECTING, CONNECTED), seen.map { it.state })
        val since = OmenOpenVpnService.connectionStatus.connectedSince!!
        assertNotNull(shown())

        service.trafficSample = 0L to 0L
        service.lastSampleTime = System.currentTimeMillis() - 10_000
        service.feed(">BYTECOUNT:102400,51200")
        assertEquals(VpnStatus(CONNECTED, null, since, 102400, 51200), OmenOpenVpnService.connectionStatus)
        assertEquals(formatSpeedLine(10240, 5120), shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        service.feed(">PASSWORD:Verification Failed: 'Auth'", ">FATAL:cannot open tun")
        assertEquals(listOf(ERROR to "auth", ERROR to "cannot open tun"), seen.takeLast(2).map { it.state to it.message })
    }

    @Test
    fun everyNeedOkIsAnswered() {
        val service = Robolectric.setupService(OmenOpenVpnService::class.java)
        fun need(token: String, msg: String) = ">NEED-OK:Need '$token' confirmation MSG:$msg"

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
        assertEquals(listOf(24, 30, 32), listOf("255.255.255.0", "255.255.255.252", "::1").map(OmenOpenVpnService::prefixLength))
    }
}
