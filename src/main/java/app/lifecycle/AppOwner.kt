package app.lifecycle

/**
 * The owner an OwnerEventObserver is built for.
 */
interface AppOwner
