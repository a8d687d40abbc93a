package camera2

import core.UseCaseState

/** The camera device as a use case going inactive (TaskRunnable kind 4) updates it. */
interface CameraDeviceController {
    val attachState: AttachState

    fun log(message: String)

    fun updateSessionConfig()

    /** Use cases by id. */
    class AttachState {
        val useCases = LinkedHashMap<String, UseCaseState>()
    }
}
