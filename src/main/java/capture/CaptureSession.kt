package capture

/**
 * A capture session, as a FeatureGate is asked about it.
 */
interface CaptureSession
