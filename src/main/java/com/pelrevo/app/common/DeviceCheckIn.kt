package com.pelrevo.app.common

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Native device check-in.
 *
 * The connected loop runs in [GlobalState.scope] and keeps posting until one
 * of these happens:
 *
 *  - the caller cancels the returned [Job] (see [release]),
 *  - the server answers 409 with a device limit, in which case the loop
 *    invokes its `onLimited` callback and stops.
 */
object DeviceCheckIn {
    private const val PREFS = "FlutterSharedPreferences"
    private const val KEY = "flutter.omen_activation_key"
    private const val SUB_URL = "flutter.omen_checkin_sub_url"
    private const val SESSION = "flutter.omen_checkin_session"
    private const val BASE = "https://api.sample-tunnel.example/api/public"

    // Check-in interval requested from the server and used between posts.
    private const val CHECK_IN_SECONDS = 10
    /**
     * 10 × 1000L = 10_000 ms, as a Long to match delay().
     */
    private const val INTERVAL_MS = CHECK_IN_SECONDS * 1000L

    private const val NOTIFICATION_ID = 900
    private const val CHANNEL = "omen_alerts"

    /**
     * One request. Returns the HTTP status, or null on failure.
     * Never throws — the loop must keep running through a flaky connection.
     */
    @SuppressLint("HardwareIds")
    internal fun post(
        context: Context,
        endpoint: String,
        sessionId: String?,
        start: Boolean = false,
    ): Int? {
        var connection: HttpURLConnection? = null
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
            val key = prefs.getString(KEY, null)
            // A stored key takes priority, and the sub URL is only read when there is no key.
            val subUrl = if (key == null) prefs.getString(SUB_URL, null) else null
            // The finally block still runs here, with no connection opened yet.
            if (key == null && subUrl == null) return null // not signed in
            val hwid = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID,
            )

            val payload = JSONObject()
            if (key != null) payload.put("key", key) else payload.put("sub_url", subUrl)
            // hwid is left out when ANDROID_ID is null or empty.
            if (!hwid.isNullOrEmpty()) payload.put("hwid", hwid)
            // Ask for a fast check-in only while connecting.
            if (endpoint == "connect") {
                payload.put("checkin_seconds", CHECK_IN_SECONDS)
            }
            if (sessionId != null) payload.put("session", sessionId)
            // The loop sends start = true only on its first post.
            if (start) payload.put("start", true)

            connection = (URL("${System.getProperty("omen.checkin.base", BASE)}/$endpoint").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "SampleTunnel/android")
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            // For error statuses HttpURLConnection puts the body in errorStream, not inputStream.
            val code = connection.responseCode
            // A 409 only counts as a device limit when the body says so;
            // any other 409 is reported as a failure (null).
            if (code == 409) {
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                // This makes the loop's `status == 409` check mean the device limit and nothing
                // else.
                return if (body.contains("device_limit")) code else null
            }
            code
        } catch (t: Throwable) {
            GlobalState.log("DeviceCheckIn $endpoint: ${t.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun session(context: Context): String? = try {
        context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
            .getString(SESSION, null)
    } catch (t: Throwable) {
        null
    }

    /**
     * Start the connected check-in loop. The caller cancels the job on a normal
     * disconnect; [onLimited] runs when the server reports the device limit.
     */
    fun loop(context: Context, onLimited: () -> Unit): Job {
        // A stored session is reused; otherwise a new 32-hex-character id is made from a UUID
        // without its dashes.
        val sessionId = session(context) ?: UUID.randomUUID().toString().replace("-", "")
        val job = GlobalState.scope.launch(Dispatchers.IO) {
            var first = true
            while (isActive) {
                val status = post(context, "connect", sessionId, start = first)
                first = false
                // Null and every non-409 status keep the loop posting every INTERVAL_MS.
                if (status == 409) {
                    onLimited()
                    break
                }
                delay(INTERVAL_MS)
            }
        }
        // Keyed by job so a teardown can find and release the slot.
        sessions[job] = sessionId
        return job
    }

    private val sessions = ConcurrentHashMap<Job, String>()

    // ─────────────────────────── "disconnected" alert

    /**
     * Post a system notification explaining that the connection was dropped
     * because the subscription's device slots are all in use.
     */
    fun notifyLimited(context: Context, icon: Int) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val ar = AppLanguage.get(context) == "ar"

            // Channels exist only on API 26+. An existing channel keeps the name it got in the
            // language used at creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(CHANNEL) == null
            ) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        if (ar) "تنبيهات الاتصال" else "Connection alerts",
                        NotificationManager.IMPORTANCE_HIGH,
                    )
                )
            }

            val text = if (ar)
                "قُطع الاتصال لأن أجهزة أخرى تستخدم كل الأجهزة المتاحة في اشتراكك. افصل أحدها ثم حاول مجدداً."
            else
                "Disconnected: other devices are using every slot in your subscription. Disconnect one, then try again."

            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("Sample Tunnel")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .apply {
                    // With no launch intent, the alert is shown without a tap action.
                    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT refreshes an
                        // existing intent with this request code.
                        setContentIntent(PendingIntent.getActivity(
                            context, NOTIFICATION_ID, it,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ))
                    }
                }
                .build()
            // A fixed id replaces an earlier alert instead of stacking a second one.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            GlobalState.log("DeviceCheckIn notify: ${t.message}")
        }
    }

    /** Free the slot early. Safe to call from a non-suspend teardown path. */
    fun release(context: Context, job: Job? = null) {
        val app = context.applicationContext
        // The job's own session wins over the stored one. A null id sends the disconnect without a
        // session field.
        val sessionId = job?.let { sessions.remove(it) } ?: session(app)
        // Cancelling first stops the loop from starting another connect post. A post already in
        // flight still finishes.
        job?.cancel()
        // The application context is used so the coroutine doesn't keep an Activity or Service
        // alive.
        GlobalState.scope.launch(Dispatchers.IO) {
            var status = post(app, "disconnect", sessionId)
            for (retryMs in RELEASE_RETRY_MS) {
                // Retries happen only after null, 429 or a 5xx. That is at most three more posts
                // after waits of 2, 5 and 10 s, about 17 s plus request time.
                if (status == null || status == 429 || status >= 500) {
                    delay(retryMs)
                    status = post(app, "disconnect", sessionId)
                }
            }
        }
    }

    /** Back-off delays between retries of a failed disconnect. */
    internal val RELEASE_RETRY_MS = longArrayOf(2_000L, 5_000L, 10_000L)
}
