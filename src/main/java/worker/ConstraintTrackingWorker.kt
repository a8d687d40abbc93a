package worker

import android.content.Context
import futures.SettableResult

/**
 * WorkManager's constraint-tracking worker as b_2 kind 10 and TaskRunnable kind 16 run it (work-runtime's
 * class of that name keeps these fields private): it creates the delegate worker named in its input and
 * forwards the delegate's result into [Z].
 */
class ConstraintTrackingWorker(val appContext: Context, val workerParams: WorkParams) {
    /** Guards [Y] and the choice of [Z]'s outcome. */
    val X = Any()

    /** Set once the constraints turn out unmet. */
    @Volatile
    var Y = false

    /** This worker's result. */
    val Z = SettableResult()

    /** The parameters handed on to the delegate. */
    val W = workerParams

    /** The delegate, once created. */
    @Volatile
    var a0: DelegateWorker? = null
}
