/*
 * A count so far and whether counting has finished.
 */
package org.apache.tika.pipes.pipesiterator

class TotalCountResult(val totalCount: Long, val status: Status) {
    enum class Status { NOT_COMPLETED, COMPLETED }
}
