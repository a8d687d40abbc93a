/*
 * A callback whose onSessionFinished is handed a SessionObserver.
 */
package camera2

fun interface SessionObserver {
    fun onSessionFinished(observer: SessionObserver)
}
