package L4

/** A library type under its shrunk name; FunctionBridge kind 2 only tests a value against it. */
class s_2
