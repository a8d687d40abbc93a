package S

/** A library holder under its shrunk name; FunctionBridge kind 3 only hands on its value b. */
object g {
    val b: Any? = null
}
