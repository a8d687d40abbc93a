package app.inbox

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The inbox's news channel ("omen_news"), built for [InboxNotifier.showNotification], which
 * calls these only on API 26+.
 */
object NotificationChannels {
    fun create(name: String): NotificationChannel =
        NotificationChannel("omen_news", name, NotificationManager.IMPORTANCE_DEFAULT)
}
