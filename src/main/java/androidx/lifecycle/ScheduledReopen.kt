package androidx.lifecycle

import camera2.ReopenAttempt

/** A scheduled camera reopen: [cancelled] is set once it is cancelled; [attempt] is the ReopenAttempt it serves. */
class ScheduledReopen(val attempt: ReopenAttempt) {
    @Volatile
    var cancelled = false
}
