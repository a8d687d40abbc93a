package camera

/** The camera list could not be queried; [cause] says why. */
class CameraQueryException(cause: Throwable) : Exception(cause)
