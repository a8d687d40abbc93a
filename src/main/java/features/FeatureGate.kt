package features

import capture.CaptureSession

/**
 * Tells whether a feature is available for a capture session.
 */
interface FeatureGate {
    fun isEnabled(session: CaptureSession): Boolean
}
