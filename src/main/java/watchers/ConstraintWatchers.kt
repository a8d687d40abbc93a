package watchers

import constraints.ConstraintsTracker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import worker.ConstraintTrackingWorker

object ConstraintWatchers {
    /** Until the job is cancelled, marks [worker]'s constraints unmet (under its lock) whenever [spec]'s turn unmet. */
    fun watch(tracker: ConstraintsTracker, spec: Any, dispatcher: CoroutineDispatcher, worker: ConstraintTrackingWorker): Job =
        CoroutineScope(dispatcher).launch {
            tracker.trackers(spec).collect { met ->
                if (!met) synchronized(worker.lock) { worker.areConstraintsUnmet = true }
            }
        }
}
