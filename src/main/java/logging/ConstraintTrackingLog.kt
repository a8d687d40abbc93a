package logging

/** The log tag of the constraint-tracking worker. */
object ConstraintTrackingLog {
    const val TAG = "WM-ConstraintTrkngWrkr"
}
