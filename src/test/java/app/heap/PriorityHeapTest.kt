/*
 * Checks PriorityHeap with int-valued nodes: removeAt must detach a node, leaving index -1 and
 * owner null, and repeated removal from slot 0 must drain the rest in ascending order, with each
 * top node's index 0.
 */
package app.heap

import org.junit.Assert.*
import org.junit.Test
import queue.HeapNode
import queue.HeapOwner

class PriorityHeapTest {
    class Heap : PriorityHeap(), HeapOwner

    class Node(val v: Int) : HeapNode {
        override var index = 0
        var owner: HeapOwner? = null
        override fun setHeap(heap: HeapOwner?) { owner = heap }
        override fun compareTo(other: HeapNode) = v - (other as Node).v
    }

    @Test
    fun addKeepsTheMinimumOnTopAndRemoveAtDetaches() {
        val heap = Heap()
        listOf(1, 10, 2, 11, 12, 3, 4).map(::Node).forEach(heap::add)
        // Each value was added below a smaller parent, so slot 3 still holds 11.
        val removed = heap.removeAt(3) as Node
        assertEquals(listOf(11, -1, null), listOf(removed.v, removed.index, removed.owner))
        val order = mutableListOf<Int>()
        while (heap.items!![0] != null) {
            assertEquals(0, heap.items!![0]!!.index)
            order += (heap.removeAt(0) as Node).v
        }
        assertEquals(listOf(1, 2, 3, 4, 10, 12), order)
    }
}
