package worker

import android.util.Log

/** WorkManager's logger: debug lines to Logcat. */
object WorkLogger {
    fun get(): WorkLogger = this

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
