package queue

/**
 * An element of a PriorityHeap: ordered by compareTo, kept at [index], attached to the heap holding it.
 */
interface HeapNode : Comparable<HeapNode> {
    var index: Int

    fun setHeap(heap: HeapOwner?)
}
