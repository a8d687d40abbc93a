package androidx.lifecycle

/** A scheduled camera reopen (shrunk name): [T] is set once it is cancelled; [V] is the ReopenAttempt it serves. */
class L_2(val V: Any?) {
    @Volatile
    var T = false
}
