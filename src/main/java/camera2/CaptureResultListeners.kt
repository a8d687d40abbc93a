/*
 * Wraps a mutable set of capture result listeners, which drops duplicate listeners.
 */
package camera2

class CaptureResultListeners(val listeners: HashSet<CaptureResultListener>)
