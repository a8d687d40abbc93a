/*
 * Tests InboxNotifier's sync and scheduling against a LocalServer. sync prepares prefs, runs
 * performSync, checks the request body and returns which of ids 5 to 8 got a notification. The
 * sync tests fix what notifies and what is stored; the last test checks the unique work queues on
 * testWorkManager.
 */
package app.inbox

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelrevo.app.common.LocalServer
import com.pelrevo.app.inbox.InboxWorker
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

/** WorkManager on an in-memory database, tasks run inline, offline so network-bound work waits. */
fun testWorkManager(ctx: Context): WorkManagerImpl {
    shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    // Runs each task on the calling thread instead of a pool.
    val direct = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    // setDelegate makes WorkManager.getInstance return this instance until the @After hook clears
    // it.
    return WorkManagerImpl(ctx, config, WorkManagerTaskExecutor(direct), true).also { WorkManagerImpl.setDelegate(it) }
}

@RunWith(RobolectricTestRunner::class)
class InboxNotifierTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The file name and "flutter." key prefix used by Flutter's shared_preferences plugin.
     */
    private val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Ids 5 to 8 with 6 as an offer, plus one item without an id, which never reaches the cache.
     */
    private val items = """{"items":[{"id":5},{"id":7},{"id":6,"kind":"offer"},{"id":8},{"title":"x"}]}"""

    /** Syncs against a server answering [code] with [items]; returns the shown ids. */
    private fun sync(notified: Long?, offers: Boolean, code: Int = 200): List<Long> {
        LocalServer(code to items).use { s ->
            System.setProperty("omen.inbox.url", s.url + "/n")
            // Clearing first means a null notified leaves the key absent, as on a first run; apply
            // is Kotlin's scope function here, and commit writes synchronously before performSync
            // reads.
            prefs.edit().clear().putString("flutter.omen_activation_key", "K")
                .putBoolean("flutter.omen_notify_offers", offers)
                .apply { if (notified != null) putLong("flutter.omen_inbox_notified", notified) }.commit()
            InboxNotifier.performSync(ctx)
            assertEquals("""{"key":"K","lang":"en"}""", s.next().second.toString())
        }
        // Notification ids are 1000 plus the item id.
        return (5L..8L).filter { shown.getNotification(1000 + it.toInt()) != null }
    }

    @After fun dropWorkManager() = WorkManagerImpl.setDelegate(null)

    private fun stored() = prefs.getLong("flutter.omen_inbox_notified", -1)
    private fun cache() = prefs.getString("flutter.omen_inbox_cache", null)

    @Test fun syncShowsNewerItemsOffersOnlyIfEnabled() {
        // With 5 already notified, offers off shows 7 and 8 only, and offers on adds offer 6; the
        // stored id becomes the highest, 8, and the cache holds all four ids, newest first.
        assertEquals(listOf(7L, 8L), sync(5, offers = false))
        assertEquals(listOf(6L, 7L, 8L), sync(5, offers = true))
        assertEquals(8L, stored())
        assertEquals(listOf(8, 7, 6, 5), JSONArray(cache()).let { a -> List(a.length()) { a.getJSONObject(it).getInt("id") } })
    }

    @Test fun non200ChangesNothingFirstRunOnlyStores() {
        // A 500 shows, stores and caches nothing; the following first successful run stores 8 and
        // fills the cache, yet shows nothing.
        assertEquals(emptyList<Long>(), sync(null, offers = true, code = 500))
        assertEquals(-1L to null, stored() to cache())
        assertEquals(emptyList<Long>(), sync(null, offers = true))
        assertEquals(8L, stored())
        assertFalse(cache().isNullOrEmpty())
    }

    @Test fun scheduleAndFastWorkerQueueAgain() {
        val wm = testWorkManager(ctx)
        fun count(name: String) = wm.getWorkInfosForUniqueWork(name).get().size
        InboxNotifier.schedule(ctx)
        // Scheduling queues one inbox work and no fast work.
        assertEquals(listOf(1, 0), listOf(count("omen_inbox"), count("omen_inbox_fast")))

        LocalServer(200 to """{"items":[]}""").use { s ->
            System.setProperty("omen.inbox.url", s.url + "/n")
            prefs.edit().putBoolean("omen_openvpn_active", true).commit()
            wm.beginUniqueWork("omen_inbox_fast", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<InboxWorker>().addTag("omen_inbox_fast").build()).enqueue()
            // Runs tasks posted to the main looper before reading the server's next request.
            shadowOf(Looper.getMainLooper()).idle()
            s.next()
        }
        // The fast run is done and the next one is appended after it.
        assertEquals(listOf(1, 2), listOf(count("omen_inbox"), count("omen_inbox_fast")))
    }
}
