package tracking

/** A tracked effect entry and its current state. */
class VfxEntry(val currentState: Any?)
