package camera

/** A camera-side item handed to a core.Receiver. */
interface CameraItem
