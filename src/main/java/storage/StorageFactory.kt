package storage

/**
 * Makes a new storage object on each call.
 */
interface StorageFactory {
    fun newInstance(): Any
}
