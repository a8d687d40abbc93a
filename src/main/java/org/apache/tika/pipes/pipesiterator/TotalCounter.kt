package org.apache.tika.pipes.pipesiterator

/** Counts the items a pipes iterator will yield, in the background. */
interface TotalCounter {
    fun startTotalCount()

    fun getTotalCount(): TotalCountResult
}
