/*
 * Same construction as SegmentFactoryA: id, prev and 0.
 */
package semaphore

internal object SegmentFactoryB : (Long, SemaphoreSegment?) -> SemaphoreSegment {
    public override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment = SemaphoreSegment(id, prev, 0)
}
