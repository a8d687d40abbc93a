package constraints

import kotlinx.coroutines.flow.StateFlow

/** Whether a work spec's constraints are all met: [trackers] gives that state for a spec, now and as it changes. */
class ConstraintsTracker(val trackers: (Any) -> StateFlow<Boolean>) {
    fun areAllConstraintsMet(spec: Any): Boolean = trackers(spec).value
}
