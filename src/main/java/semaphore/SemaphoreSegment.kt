package semaphore

/**
 * A segment of a semaphore's waiter queue, numbered [id] and linked after [prev].
 */
internal class SemaphoreSegment(val id: Long, val prev: SemaphoreSegment?, val pointers: Int)
