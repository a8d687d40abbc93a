package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCountResult
import org.apache.tika.pipes.pipesiterator.TotalCounter

/** Tika's AsyncProcessor as its total-count thread updates it. */
class AsyncProcessor {
    @Volatile
    var totalCountResult: TotalCountResult? = null

    companion object {
        /** Starts [counter], then every 500 ms, until the count completes, stores its latest result in [processor]. */
        fun countTotal(processor: AsyncProcessor, counter: TotalCounter) {
            counter.startTotalCount()
            var status = counter.getTotalCount().status
            while (status == TotalCountResult.Status.NOT_COMPLETED) {
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    return
                }
                val result = counter.getTotalCount()
                processor.totalCountResult = result
                status = result.status
            }
        }
    }
}
