/*
 * Fetches inbox items from a server and posts a system notification for each item newer than the
 * last one seen. `schedule` sets up a periodic job and, while the VPN appears active, a one-minute
 * job, both running `InboxWorker`; `performSync` does the network call. `performSync` keeps the
 * highest seen id and the cached list in the shared preferences file, and `showNotification`
 * renders each new item. On the first sync it only records that baseline, so old items never
 * alert.
 */
package app.inbox

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.pelrevo.app.common.AppLanguage
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.inbox.InboxWorker
import com.pelrevo.app.openvpn.OmenOpenVpnService
import com.pelrevo.app.service.R

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.vpn.bridge.ConnectionState

/**
 * يجلب أحدث الإشعارات من الخادم ويعرض الجديد منها فقط.
 */
object InboxNotifier {

    private const val TAG = "OmenInbox"
    private const val FAST_WORK_NAME = "omen_inbox_fast"
    private const val PERIODIC_WORK_NAME = "omen_inbox"
    private const val NOTIF_CHANNEL_ID = "omen_news"
    val LOCK = Any()

    /**
     * Both the periodic and the one-shot requests run only while a network connection is
     * available.
     */
    val constraints = Constraints(requiredNetworkType = NetworkType.CONNECTED)

    // يجدول الفحص الدوري، ويضيف مهمة سريعة إن كان الـ VPN يعمل
    fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        // Scheduling errors are logged, never thrown to the caller.
        runCatching {
            val wm = WorkManager.getInstance(context)

            // WorkManager raises periodic intervals below its 15-minute minimum, so this
            // effectively runs every 15 minutes.
            val periodic = PeriodicWorkRequestBuilder<InboxWorker>(1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // With KEEP, an already queued periodic job with this name is left as is, so repeated
            // calls do not reset its timer.
            wm.enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic)

            // `policy` only affects the fast job: KEEP leaves a pending one alone, and REPLACE
            // restarts its one-minute delay.
            if (isVpnRunning(context)) enqueueFast(context, policy)
        }.onFailure { Log.w(TAG, "schedule: ${it.message}") }
    }

    // The worker queues itself again only while the app may post notifications.
    fun isEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun enqueueFast(context: Context, policy: ExistingWorkPolicy) {
        // A unique one-shot job that runs once after a one-minute delay, under the same name and
        // tag.
        WorkManager.getInstance(context).beginUniqueWork(
            FAST_WORK_NAME,
            policy,
            OneTimeWorkRequestBuilder<InboxWorker>()
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(FAST_WORK_NAME)
                .build()
        ).enqueue()
    }

    /**
     * Checks three sources in order, and the first true one wins.
     */
    fun isVpnRunning(context: Context): Boolean {
        // If reading the saved flag throws, it counts as inactive.
        if (runCatching { SavedParams.isVpnActive }.getOrDefault(false)) return true
        val state = OmenOpenVpnService.connectionStatus.state
        if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) return true
        // Falls back to a stored boolean and defaults to false.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("omen_openvpn_active", false)
    }

    // يبحث عن إشعار جديد؛ يحفظ أحدث id ويعرض إشعاراً لكل id أحدث
    @Throws(IOException::class, JSONException::class)
    fun performSync(context: Context) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val lang = AppLanguage.get(context)
        val items = mutableListOf<JSONObject>()

        val key = prefs.getString("flutter.omen_activation_key", null)
        // "lang" is always sent, and "key" only when one is stored.
        val body = org.json.JSONObject().apply { if (key != null) put("key", key); put("lang", lang) }

        // A system property can override the endpoint.
        val conn = (URL(System.getProperty("omen.inbox.url", "https://api.inbox-service.example/api/public/notifications")).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "PelreVo/android")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Any status other than 200 returns before preferences are touched, so the baseline
            // and cache stay unchanged.
            if (conn.responseCode != 200) return
            val text = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            // A missing "items" array also ends quietly, and entries that are not objects are
            // skipped below.
            val arr = org.json.JSONObject(text).optJSONArray("items") ?: return
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items.add(it) }
        } finally { conn.disconnect() }

        // Items without an id are dropped. Ids 7, 12, 9 sort to 12, 9, 7.
        val list = items.filter { it.has("id") }.sortedByDescending { it.optLong("id") }
        if (list.isEmpty()) return

        val maxId = list.first().optLong("id")          // ترتيب تنازلي ⇒ الأول هو الأحدث
        // Checking for the key separates a first run (null) from a stored 0.
        val notified: Long? = if (prefs.contains("flutter.omen_inbox_notified"))
            prefs.getLong("flutter.omen_inbox_notified", 0) else null

        // يحفظ أحدث إشعار والقائمة الكاملة للعرض في التطبيق
        prefs.edit()
            .putLong("flutter.omen_inbox_notified", maxOf(maxId, notified ?: 0L))
            .putString("flutter.omen_inbox_cache", JSONArray(list).toString())
            .commit()

        // `maxOf` above keeps the stored baseline from dropping when the server returns lower ids.
        // `commit` writes synchronously before any notification is shown.
        if (notified == null) return                     // أول تشغيل — نحفظ الأساس بلا إزعاج

        // العروض لا تُعرض إلا إذا فعّل المستخدم إشعارات العروض
        val notifyOffers = prefs.getBoolean("flutter.omen_notify_offers", false)
        // With notified 9 and ids 12, 10, 9, 7, items 12 and 10 pass, then reversal shows 10
        // before 12. Items of kind "offer" pass only when the offers flag is true.
        list.filter { it.optLong("id") > notified && (notifyOffers || it.optString("kind") != "offer") }
            .asReversed()                                // المعروض أولاً يظهر أخيراً كـ "الأحدث"
            .forEach { showNotification(context, it.optLong("id"), it.optString("title"), it.optString("body"), lang) }
    }

    fun showNotification(context: Context, id: Long, title: String, body: String, langOverride: String?) {
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return@runCatching
            // The channel is created only once on API 26 and above, so its name keeps the language
            // in use at creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(NOTIF_CHANNEL_ID) == null) {
                val isAr = (langOverride ?: AppLanguage.get(context)) == "ar"
                nm.createNotificationChannel(NotificationChannels.create(if (isAr) "الإشعارات والأخبار" else "Notifications and news"))
            }
            // Request code 1000 is shared and used with FLAG_UPDATE_CURRENT, so every notification
            // reuses one PendingIntent for the launch activity.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val notif = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .apply { if (launch != null) setContentIntent(android.app.PendingIntent.getActivity(context, 1000, launch, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)) }
            // The id 123456 maps to 1000 + 23456 = 24456, so ids that differ by a multiple of
            // 100000 replace each other's notification.
            nm.notify((1000 + (id % 100000)).toInt(), notif.build())
        }.onFailure { Log.w(TAG, "show: ${it.message}") }
    }
}
