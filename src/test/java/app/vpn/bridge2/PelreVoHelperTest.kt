/*
 * Checks the VPN helper under Robolectric. getServerConfig reads the saved server and device
 * config from Flutter's shared preferences and answers only when libovpnexec.so is in the native
 * library folder. startVpn and stopVpn send service intents and keep an active flag. The static
 * running flag decides whether stop sends anything, so it is reset after each test.
 */
package app.vpn.bridge2

import app.vpn.bridge.ServerPick
import com.pelrevo.app.openvpn.OmenOpenVpnService
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelreVoHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)

    @After
    fun reset() {
        OmenOpenVpnService.running = false
    }

    /**
     * Both preferences are committed synchronously before the lookup so getServerConfig sees them;
     * a null server removes the key.
     */
    private fun pick(server: String?, config: String): ServerPick? {
        prefs.edit().putString("flutter.omen_openvpn_server", server)
            .putString("flutter.omen_device_config", config).commit()
        return PelreVoHelper.getServerConfig(app)
    }

    @Test
    fun getServerConfigPicksTheSavedServersConfig() {
        val servers = """{"servers":[{"id":3,"openvpn":"c3"},{"id":7,"openvpn":"c7"}]}"""
        assertNull("no binary", pick("node:7/udp", servers))

        val dir = Files.createTempDirectory("lib").toFile()
        File(dir, "libovpnexec.so").createNewFile()
        app.applicationInfo.nativeLibraryDir = dir.path
        // node:7/udp selects entry 7 and a bare 3 selects entry 3, and the server string comes
        // back exactly as saved.
        assertEquals(ServerPick("node:7/udp", "c7"), pick("node:7/udp", servers))
        assertEquals(ServerPick("3", "c3"), pick("3", servers))
        assertNull("no server", pick(null, servers))
        assertNull("non-numeric id", pick("node:abc", servers))
        // The first entry with id 7 has a blank config, and the answer is null rather than the
        // later entry with config c.
        assertNull("blank config", pick("7", """{"servers":[{"id":7,"openvpn":" "},{"id":7,"openvpn":"c"}]}"""))
        assertNull("bad JSON", pick("7", "{servers"))
    }

    @Test
    fun startAndStopSendIntentsAndKeepTheFlag() {
        PelreVoHelper.startVpn(app, ServerPick("node:7", "cfg"))
        assertTrue(PelreVoHelper.isVpnActive(app))
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf("com.pelrevo.app.openvpn.START", "cfg", "node:7"),
            listOf(start.action, start.getStringExtra("config"), start.getStringExtra("server")))

        // Idle and not running: only the flag is cleared.
        PelreVoHelper.stopVpn(app)
        assertFalse(PelreVoHelper.isVpnActive(app))
        assertNull(shadowOf(app).nextStartedService)

        OmenOpenVpnService.running = true
        PelreVoHelper.stopVpn(app)
        assertEquals("com.pelrevo.app.service.STOP", shadowOf(app).nextStartedService.action)
    }
}
