package core

/** Whether a use case is attached to the camera and whether it is active. */
class UseCaseState(var attached: Boolean, var active: Boolean)
