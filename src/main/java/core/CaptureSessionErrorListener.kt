/*
 * Lambda-friendly callback told which capture session failed and why.
 */
package core

fun interface CaptureSessionErrorListener {
    fun onError(session: CaptureSession, error: SessionErrorCode)
}
