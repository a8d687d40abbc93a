package worker

import java.util.UUID
import java.util.concurrent.Executor

/** A worker's parameters: its id [a], input data [b] and background executor [d]. */
class WorkParams(val a: UUID, val b: Input, val d: Executor) {
    class Input(val values: Map<String, Any?>)
}
