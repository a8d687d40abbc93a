/*
 * Runs one inbox sync through InboxNotifier, then schedules the next run while the notifier is
 * enabled; errors are caught, so the work always succeeds.
 */
package com.pelrevo.app.inbox

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.inbox.InboxNotifier

class InboxWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        runCatching {
            // Locking the InboxNotifier object keeps this sync from overlapping other code that
            // locks it.
            synchronized(InboxNotifier) {
                InboxNotifier.performSync(applicationContext)
            }
        }.exceptionOrNull()?.let { Log.w("OmenInbox", "poll: ${it.message}") }
        // Once disabled, no further run is scheduled.
        if (InboxNotifier.isEnabled(applicationContext)) {
            // Runs tagged as fast replace the pending work; others keep it.
            val policy = if (tags.contains("omen_inbox_fast")) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP
            runCatching {
                InboxNotifier.schedule(applicationContext, policy)
            }
        }
        return Result.success()
    }
}
