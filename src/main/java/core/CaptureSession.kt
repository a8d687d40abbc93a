package core

/** A capture session, as an error listener is told about it. */
interface CaptureSession
