package com.pelrevo.app.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Locale

/** Creates the VPN status channel once; channels exist only from API 26. */
fun Context.ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(GlobalState.NOTIFICATION_CHANNEL) != null) return
    manager.createNotificationChannel(
        NotificationChannel(GlobalState.NOTIFICATION_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW),
    )
}

/** The ongoing notification of a VPN service; a connection time shows as a running clock. */
fun Context.buildServiceNotification(
    smallIconRes: Int,
    title: String,
    subtitle: String?,
    connectedSince: Long?,
): Notification =
    NotificationCompat.Builder(this, GlobalState.NOTIFICATION_CHANNEL)
        .setSmallIcon(smallIconRes)
        .setContentTitle(title)
        .setContentText(subtitle)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(connectedSince != null)
        .apply {
            if (connectedSince != null) {
                setWhen(connectedSince)
                setUsesChronometer(true)
            }
        }
        .build()

/** Starts the foreground state; a refusal by the system is logged instead of thrown. */
fun Service.startForegroundSafely(id: Int, notification: Notification, type: Int) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, type)
        } else {
            startForeground(id, notification)
        }
    } catch (e: Exception) {
        Log.w("ServiceNotifications", "startForeground failed: ${e.message}")
    }
}

/** "↓ 1.5 KB/s  ↑ 300 B/s" from bytes per second down and up. */
fun formatSpeedLine(downPerSecond: Long, upPerSecond: Long): String =
    "↓ ${formatRate(downPerSecond)}  ↑ ${formatRate(upPerSecond)}"

private fun formatRate(bytes: Long): String {
    if (bytes < 1024) return "$bytes B/s"
    var value = bytes.toDouble()
    for (unit in listOf("KB/s", "MB/s", "GB/s")) {
        value /= 1024
        if (value < 1024 || unit == "GB/s") return String.format(Locale.US, "%.1f %s", value, unit)
    }
    return "$bytes B/s"
}
