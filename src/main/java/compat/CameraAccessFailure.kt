package compat

/** The camera service could not be reached. */
class CameraAccessFailure(message: String?) : Exception(message)
