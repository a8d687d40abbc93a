package camera2

/** Requests waiting, guarded by [lock], until submitted as one batch. */
abstract class PendingRequestQueue {
    val lock = Any()
    val pending = ArrayList<Any>()

    abstract fun submit(requests: List<Any>)
}
