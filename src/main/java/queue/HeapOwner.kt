package queue

/**
 * The heap a HeapNode is attached to.
 */
interface HeapOwner
