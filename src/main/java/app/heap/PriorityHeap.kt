/*
 * Keeps HeapNode elements in an array-backed binary min-heap ordered by compareTo. add, swap and
 * removeAt keep each node's index equal to its array slot. setHeap records membership on entry and
 * is cleared on removal. add appends a node and sifts it up. removeAt moves the last element into
 * the vacated slot and restores order by sifting up or down.
 */
package app.heap

import queue.HeapNode
import queue.HeapOwner
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * 通用最小堆（Priority Heap）。
 *
 * 约定：堆中元素必须是 HeapNode：
 * - compareTo：按堆序比较（内部使用）
 * - index：堆内下标
 * - setHeap：记录所属的堆（入堆时设置，出堆时清空）
 */
open class PriorityHeap {
  /**
   * The element count lives in this volatile field and is read and written only through
   * sizeUpdater.
   */
  @Volatile
  private var `_size$volatile`: Int = 0

  companion object {
    val sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(
      PriorityHeap::class.java,
      "_size\$volatile",
    )
  }

  var items: Array<HeapNode?>? = null

  fun add(node: HeapNode) {
    node.setHeap(this as HeapOwner)

    var cur = items
    if (cur == null) {
      cur = arrayOfNulls<HeapNode?>(4)
      items = cur
    } else if (sizeUpdater.get(this) >= cur.size) {
      // When every slot is filled, capacity doubles, e.g. 4 nodes in 4 slots grow the array to 8.
      cur = cur.copyOf(sizeUpdater.get(this) * 2)
      items = cur
    }

    val old = sizeUpdater.get(this)
    sizeUpdater.set(this, old + 1)
    cur[old] = node
    node.index = old
    siftUp(old)
  }

  fun removeAt(index: Int): HeapNode {
    var i = index
    val items = this.items!!

    // Shrinking size first turns the old last slot into the slot the removed node ends in; e.g.
    // size 5, removeAt(1) swaps slots 1 and 4 and returns what sits at 4.
    sizeUpdater.set(this, sizeUpdater.get(this) - 1)

    if (i < sizeUpdater.get(this)) {
      swap(i, sizeUpdater.get(this))

      val parentI = (i - 1) / 2
      // The moved-in node climbs only if it is smaller than its parent; otherwise it sinks toward
      // the smaller child until no child is smaller.
      if (!(i > 0 && items[i]!!.compareTo(items[parentI]!!) < 0)) {
        while (true) {
          val newIndex = 2 * i + 1
          val newRightIndex = newIndex + 1
          if (newIndex >= sizeUpdater.get(this)) break
          var min = newIndex
          if (newRightIndex < sizeUpdater.get(this)) {
            val node = items[min]
            val right = items[newRightIndex]
            if (right!!.compareTo(node!!) < 0) min = newRightIndex
          }
          val minItem = items[min]
          val iItem = items[i]
          if (iItem!!.compareTo(minItem!!) <= 0) break // Already in correct order
          swap(i, min)
          i = min
        }
      } else {
        swap(i, parentI)
        siftUp(parentI)
      }
    }
    val result = items[sizeUpdater.get(this)]
    result!!.setHeap(null)
    result.index = -1
    items[sizeUpdater.get(this)] = null
    return result
  }

  fun siftUp(index: Int) {
    var i = index
    while (i > 0) {
      val arr = items!!
      val parentI = (i - 1) / 2
      val p = arr[parentI]
      val c = arr[i]
      // Ties stop the climb, so an equal parent keeps its place.
      if (p!!.compareTo(c!!) <= 0) break
      swap(i, parentI)
      i = parentI
    }
  }

  fun swap(i: Int, j: Int) {
    val arr = items!!
    val atJ = arr[j]!!
    val atI = arr[i]!!
    arr[i] = atJ
    arr[j] = atI
    atJ.index = i
    atI.index = j
  }
}
