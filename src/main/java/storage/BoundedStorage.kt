package storage

/**
 * A storage object, made [bounded] or not.
 */
class BoundedStorage(val bounded: Boolean)
