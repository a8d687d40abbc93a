/*
 * Answers Flutter method-channel calls for MainActivity, with kind choosing the method set. Kind 0
 * serves only getAndroidId. Any other kind serves schedule, show and clear, which go through
 * InboxNotifier and NotificationManager. Every branch replies to result once, by success, error or
 * notImplemented, and then returns.
 */
package app.vpn.control

import android.app.NotificationManager
import android.os.Build
import android.provider.Settings
import app.inbox.InboxNotifier
import com.pelrevo.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PlatformMethodHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = activity
        when (kind) {
            0 -> {
                if (call.method != "getAndroidId") {
                    result.notImplemented()
                    return
                }
                try {
                    // The value goes to Dart as it is, null included. Any exception becomes error
                    // code ANDROID_ID_ERROR.
                    val androidId = Settings.Secure.getString(context.contentResolver,
                        Settings.Secure.ANDROID_ID)
                    result.success(androidId)
                } catch (e: Exception) {
                    result.error("ANDROID_ID_ERROR", e.message, null)
                }
            }
            else -> {
                when (call.method) {
                    "schedule" -> {
                        InboxNotifier.schedule(context.applicationContext)
                        result.success(null)
                        return
                    }
                    "show" -> {
                        val appContext = context.applicationContext
                        // A missing id becomes 0. Any Number is cut to a Long, so 7.0 becomes 7. A
                        // non-numeric id throws ClassCastException.
                        val id = (call.argument<Any>("id") as Number? ?: 0).toLong()
                        // A missing title or body becomes an empty string.
                        val title = (call.argument<Any>("title") as String?).orEmpty()
                        val body = (call.argument<Any>("body") as String?).orEmpty()
                        InboxNotifier.showNotification(appContext, id, title, body, null)
                        result.success(null)
                        return
                    }
                    "clear" -> {
                        val appContext = context.applicationContext
                        // Cancels the posted notifications of the news channel; failures are ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // activeNotifications and channelId need API 23 and API 26, which the
                            // O check covers. runCatching drops any exception, so clear still
                            // reports success.
                            runCatching {
                                val nm = appContext.getSystemService(
                                    NotificationManager::class.java
                                )
                                if (nm != null) {
                                    val toCancel = nm.activeNotifications.filter { it.notification.channelId == "omen_news" }
                                    // cancel(id) removes only notifications that were posted with
                                    // that id and no tag.
                                    for (sbn in toCancel) nm.cancel(sbn.id)
                                }
                            }
                        }
                        result.success(null)
                        return
                    }
                    else -> {
                        // An unknown method name gets notImplemented, which the Dart side sees as
                        // a MissingPluginException.
                        result.notImplemented()
                        return
                    }
                }
            }
        }
    }
}
