package pool

/**
 * A LIFO stack of at most max instances; slots at index size and above are always null.
 */
internal open class SimplePool<T : Any> {

    private val pool: Array<Any?>
    private var size: Int

    public constructor(max: Int) {
        require(max > 0) { "The max pool size must be > 0" }
        this.pool = arrayOfNulls(max)
        this.size = 0
    }

    /**
     * Default capacity is 256 slots.
     */
    public constructor() {
        this.pool = arrayOfNulls(256)
        this.size = 0
    }

    /**
     * Returns the most recently released instance, or null when empty; the slot is cleared so the
     * pool keeps no reference to a handed-out object.
     */
    @Suppress("UNCHECKED_CAST")
    public fun acquire(): T? {
        // Check if the pool holds an instance
        if (size > 0) {
            size--
            val instance = pool[size] // Acquire an instance
            pool[size] = null
            return instance as T
        }
        return null // Pool is empty, no instance to acquire
    }

    /**
     * Skips the duplicate check, so the same instance can end up stored twice; when full, the
     * instance is dropped silently.
     */
    public fun releaseUnchecked(instance: T) {
        // Check if we have a free slot in the pool
        if (size < pool.size) {
            pool[size] = instance // Release an instance to the pool
            size++
        }
    }

    /**
     * The duplicate check scans every slot; returns false when the pool is full and the instance
     * was not stored.
     */
    public fun release(instance: T): Boolean {
        // Sanity check that this instance is not in the pool
        check(!pool.any { it === instance }) { "Already in the pool!" }
        // Check if we have a free slot in the pool
        if (size < pool.size) {
            pool[size] = instance // Release an instance to the pool
            size++
            return true
        }
        return false
    }
}
