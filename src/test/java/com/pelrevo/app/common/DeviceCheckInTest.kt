/*
 * Runs DeviceCheckIn against a local HTTP server. serve sets the Android id, the activation key
 * and the base URL system property; the tests then check the bodies of connect and disconnect
 * posts and how the loop and release react to each answer. LocalServer queues every request so a
 * test can take them in order with next. The last test checks the limit alert and the app language
 * choice.
 */
package com.pelrevo.app.common

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS

/** Answers each request with the next (status, body), the last one repeated. */
class LocalServer(vararg answers: Pair<Int, String>) : AutoCloseable {
    /**
     * Answers still to give. The last one is never removed, so it is repeated for every later
     * request.
     */
    private val left = ArrayDeque(answers.toList())
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI.path to JSONObject(ex.requestBody.readBytes().decodeToString()))
            // With the answers (409, 503, 404), requests get 409, then 503, then 404 from then on.
            val (code, text) = if (left.size > 1) left.removeFirst() else left.first()
            // A length of -1 tells HttpServer that no response body follows.
            ex.sendResponseHeaders(code, if (text.isEmpty()) -1 else text.length.toLong())
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    /**
     * Waits up to 5 s; on timeout poll returns null and !! fails the test.
     */
    fun next() = requests.poll(5, SECONDS)!!
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class DeviceCheckInTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    // Check-in loops that earlier tests left running would post to this test's server.
    @Before fun cancelLeftoverLoops() = GlobalState.scope.coroutineContext.job.cancelChildren()

    private fun serve(key: String?, vararg answers: Pair<Int, String>): LocalServer {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "hw1")
        prefs.edit().putString("flutter.omen_activation_key", key).commit()
        // The system property points check-in posts at this server, with /api as the path prefix.
        return LocalServer(*answers).also { System.setProperty("omen.checkin.base", it.url + "/api") }
    }

    @Test fun loopPostsConnectUntilDeviceLimit() = serve("K", 409 to "device_limit").use { s ->
        prefs.edit().putString("flutter.omen_checkin_session", "S1").commit()
        val limited = CountDownLatch(1)
        val job = DeviceCheckIn.loop(ctx) { limited.countDown() }
        val (path, body) = s.next()
        assertEquals("/api/connect", path)
        assertEquals("""{"key":"K","hwid":"hw1","checkin_seconds":10,"session":"S1","start":true}""", body.toString())
        // A 409 with the body device_limit calls the callback and ends the loop, so the join below
        // returns.
        assertTrue(limited.await(5, SECONDS))
        runBlocking { withTimeout(2000) { job.join() } }
    }

    @Test fun otherConflictKeepsLoopingAndNoSignInSendsNothing() = serve(null, 409 to "conflict").use { s ->
        assertNull(DeviceCheckIn.post(ctx, "connect", null))
        prefs.edit().putString("flutter.omen_checkin_sub_url", "U").commit()
        var limited = false
        val job = DeviceCheckIn.loop(ctx) { limited = true }
        assertEquals("U", s.next().second.getString("sub_url"))
        Thread.sleep(300)
        // A 409 with any other body leaves the loop running and the callback uncalled.
        assertTrue(job.isActive && !limited)
        job.cancel()
    }

    @Test fun releaseUsesJobsSessionAndRetriesOnlyAfter5xx() =
        serve("K", 409 to "device_limit", 503 to "", 404 to "").use { s ->
            val limited = CountDownLatch(1)
            val job = DeviceCheckIn.loop(ctx) { limited.countDown() }
            val session = s.next().second.getString("session")
            assertTrue(limited.await(5, SECONDS))
            // release launches its work in the global scope, and the set difference picks out that
            // new child.
            val before = GlobalState.scope.coroutineContext.job.children.toSet()
            DeviceCheckIn.release(ctx, job)
            val release = GlobalState.scope.coroutineContext.job.children.toSet() - before
            val (path, body) = s.next()
            assertEquals("/api/disconnect", path)
            assertEquals("""{"key":"K","hwid":"hw1","session":"$session"}""", body.toString())
            val t = System.nanoTime()
            // The 503 causes a retry with the same session, no sooner than the first retry delay
            // minus 100 ms of slack.
            assertEquals(session, s.next().second.getString("session"))
            assertTrue((System.nanoTime() - t) / 1_000_000 >= DeviceCheckIn.RELEASE_RETRY_MS[0] - 100)
            runBlocking { withTimeout(1000) { release.joinAll() } } // 404: no third post
        }

    @Test fun alertAndLanguageAreArWhenAppOrInboxLanguageIsAr() {
        prefs.edit().putString("flutter.omen_inbox_lang", "ar").commit()
        DeviceCheckIn.notifyLimited(ctx, android.R.drawable.ic_dialog_alert)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("omen_alerts", n.channelId)
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("قُطع الاتصال"))
        // With the inbox language ar, the alert text is Arabic and the localized context uses ar.
        // A saved app language of fr then makes get answer en.
        assertEquals("ar", AppLanguage.localized(ctx).resources.configuration.locales[0].language)
        prefs.edit().putString("flutter.omen_app_lang", "fr").commit()
        assertEquals("en", AppLanguage.get(ctx))
    }
}
