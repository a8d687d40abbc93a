package worker

import android.content.Context
import futures.SettableResult

/**
 * WorkManager's constraint-tracking worker as DeferredTask kind 10 and TaskRunnable kind 16 run it (work-runtime's
 * class of that name keeps these fields private): it creates the delegate worker named in its input and
 * forwards the delegate's result into [future].
 */
class ConstraintTrackingWorker(val appContext: Context, val workerParams: WorkParams) {
    /** Guards [areConstraintsUnmet] and the choice of [future]'s outcome. */
    val lock = Any()

    /** Set once the constraints turn out unmet. */
    @Volatile
    var areConstraintsUnmet = false

    /** This worker's result. */
    val future = SettableResult()

    /** The delegate, once created. */
    @Volatile
    var delegate: DelegateWorker? = null
}
