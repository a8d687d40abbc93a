package app.vpn.callback

/** Receives the joined result string of a chunked remote call. */
typealias ResultCallback = (String) -> Unit
