package camera

/** One camera as the presence source lists it: its ids and an optional internal id. */
data class CameraDescriptor(val cameraIds: List<String>, val internalId: String?)
