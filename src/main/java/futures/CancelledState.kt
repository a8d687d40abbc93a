package futures

/** The value of a SettableResult that was cancelled. */
class CancelledState
