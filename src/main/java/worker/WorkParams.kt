package worker

import java.util.UUID
import java.util.concurrent.Executor

/** A worker's parameters: its id, input data and background executor. */
class WorkParams(val id: UUID, val inputData: Input, val backgroundExecutor: Executor) {
    class Input(val values: Map<String, Any?>)
}
