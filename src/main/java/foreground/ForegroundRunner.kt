package foreground

import futures.SettableResult
import worker.DelegateWorker

/** Asks [worker] for its foreground info unless [future] was cancelled. */
class ForegroundRunner(val future: SettableResult, val worker: DelegateWorker)
