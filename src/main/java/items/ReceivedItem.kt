package items

/** An item handed to a core.Receiver. */
interface ReceivedItem
