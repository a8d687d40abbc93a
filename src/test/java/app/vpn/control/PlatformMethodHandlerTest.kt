/*
 * Drives PlatformMethodHandler directly with method calls and a recording result, for two handler
 * kinds. Kind 0 answers only getAndroidId; kind 1 schedules inbox work and shows or clears news
 * notifications. Notifications are read back from the shadow NotificationManager.
 */
package app.vpn.control

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import androidx.work.impl.WorkManagerImpl
import app.inbox.testWorkManager
import com.pelrevo.app.MainActivity
import com.pelrevo.app.common.DeviceCheckIn
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformMethodHandlerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    private val shown = shadowOf(activity.getSystemService(NotificationManager::class.java))

    /** What a handler of [kind] answers to [method]. */
    private fun call(kind: Int, method: String, args: Map<String, Any>? = null): Any? {
        // Starts as a marker so a missing reply can be told apart from a null success; error keeps
        // only the code.
        var answer: Any? = "no answer"
        PlatformMethodHandler(activity, kind).onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /**
     * Clearing the delegate keeps a WorkManager set up in one test from carrying over into the
     * next.
     */
    @After fun dropWorkManager() = WorkManagerImpl.setDelegate(null)

    @Test fun kindZeroAnswersOnlyGetAndroidId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "hw1")
        assertEquals("hw1", call(0, "getAndroidId"))
        assertEquals("notImplemented", call(0, "schedule"))
    }

    @Test fun kindOneSchedulesShowsAndClearsTheNewsChannel() {
        val wm = testWorkManager(activity)
        assertNull(call(1, "schedule"))
        assertEquals(1, wm.getWorkInfosForUniqueWork("omen_inbox").get().size)
        // A double id of 3.7 ends up as notification 1003 on omen_news, with an empty title when
        // none is passed.
        assertNull(call(1, "show", mapOf("id" to 3.7)))
        val n = shown.getNotification(1003)
        assertEquals("omen_news", n.channelId)
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        DeviceCheckIn.notifyLimited(activity, android.R.drawable.ic_dialog_alert)
        assertNull(call(1, "clear"))
        // clear removes the news notification but keeps the device-limit alert on omen_alerts.
        assertEquals(listOf("omen_alerts"), shown.allNotifications.map { it.channelId })
        assertEquals("notImplemented", call(1, "getAndroidId"))
    }
}
