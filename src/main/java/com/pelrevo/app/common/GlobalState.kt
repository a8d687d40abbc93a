package com.pelrevo.app.common

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Process-wide singletons: one long-lived CoroutineScope, the application
 * handle, and on-device crash report collection.
 */
object GlobalState {
    private const val TAG = "FlClashX"

    const val NOTIFICATION_CHANNEL = "omen_vpn_status"
    const val LEGACY_NOTIFICATION_CHANNEL = "FlClashX"
    const val NOTIFICATION_ID = 1

    private const val CRASH_DIR = "omen_crashes"
    private const val LAST_EXIT_FILE = "omen_last_exit"

    /**
     * Reading this before init() throws, and the crash handler and takeCrashReports both read it.
     */
    lateinit var application: Application
        private set

    // Exception handler on the scope so an uncaught throw inside one launched
    // coroutine is logged.
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        log("uncaught coroutine exception: ${e.message}")
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings, so later
     * launches still run on IO.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    fun init(app: Application) {
        application = app
        installCrashHandler()
    }

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun log(message: String) {
        Log.d(TAG, message)
    }

    // ---- Crash reporting ----------------------------------------------------
    // JVM crashes are captured inside the process by a default uncaught-exception
    // handler and persisted as files under filesDir. ANRs and native crashes are
    // collected after the fact from ApplicationExitInfo on API 30+.

    fun setCrashlytics(enabled: Boolean) {
        SavedParams.isCrashlyticsEnabled = enabled
        log("crash reports enabled=$enabled")
    }

    private fun processName(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        android.app.Application.getProcessName()
    } else {
        application.packageName
    }

    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // Crash reports turned off must capture nothing.
                if (SavedParams.isCrashlyticsEnabled) {
                    val dir = File(application.filesDir, CRASH_DIR).also { it.mkdirs() }
                    val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                    val report = "kind=android\nprocess=${processName()}\nthread=${thread.name}\n$trace"
                    // The name is the epoch time in millis, so sorting by name gives oldest first
                    // while the digit count stays the same. The report is capped at 32,000
                    // characters.
                    File(dir, "${System.currentTimeMillis()}.txt").writeText(report.take(32_000))
                }
            } catch (ignored: Throwable) {
                // Never let the crash logger itself throw inside the handler.
            }
            // The previous handler is called even when the write fails, so the platform's usual
            // crash handling still ends the process.
            previous?.uncaughtException(thread, e)
        }
    }

    /** Collected crash records (as text blobs), deleting collected files. */
    fun takeCrashReports(): List<String> {
        val out = mutableListOf<String>()
        try {
            val dir = File(application.filesDir, CRASH_DIR)
            dir.listFiles()?.sortedBy { it.name }?.forEach { f ->
                try {
                    out += f.readText()
                } catch (ignored: Throwable) {
                }
                // The file is deleted even when reading fails, so an unreadable file is not
                // retried on every call.
                f.delete()
            }
        } catch (ignored: Throwable) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val marker = File(application.filesDir, LAST_EXIT_FILE)
                val lastSeen = try {
                    // A missing or unparsable marker gives 0, which is treated as a first run.
                    marker.readText().trim().toLong()
                } catch (ignored: Throwable) {
                    0L
                }
                val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Passing 0 for pid and for max returns every recorded exit of this package.
                val exits = am.getHistoricalProcessExitReasons(application.packageName, 0, 0)
                var newest = lastSeen
                for (ex in exits) {
                    if (ex.timestamp <= lastSeen) continue
                    // The marker advances before the reason filter, so skipped exit kinds are not
                    // scanned again.
                    newest = maxOf(newest, ex.timestamp)
                    val kind = when (ex.reason) {
                        ApplicationExitInfo.REASON_ANR -> "anr"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                        else -> continue // only ANRs and native crashes are reported
                    }
                    val trace = if (kind == "anr") {
                        try {
                            // A null trace stream gives an empty trace section, and a present one
                            // is capped at 16,000 characters.
                            ex.traceInputStream?.bufferedReader()?.use { it.readText().take(16_000) }
                        } catch (ignored: Throwable) {
                            null
                        }
                    } else null
                    out += "kind=$kind\nprocess=${ex.processName}\ntime=${ex.timestamp}\n" +
                        "${ex.description ?: ""}\n${trace ?: ""}"
                }
                // First-ever run (no marker): set the marker to now and DRAIN
                // history rather than report every old crash as new.
                if (lastSeen == 0L) {
                    marker.writeText(System.currentTimeMillis().toString())
                    // Only exit-history entries are dropped here. JVM crash files carry
                    // kind=android and are kept.
                    out.removeAll { it.contains("kind=native") || it.contains("kind=anr") }
                } else {
                    marker.writeText(newest.toString())
                }
            } catch (ignored: Throwable) {
            }
        }
        return out
    }
}
