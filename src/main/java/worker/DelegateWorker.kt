package worker

import results.AsyncResult

/**
 * A worker another one runs: built by WorkerCreator through a (Context, WorkParams) constructor.
 */
interface DelegateWorker {
    fun startWork(): AsyncResult

    fun foregroundInfoAsync(): AsyncResult
}
