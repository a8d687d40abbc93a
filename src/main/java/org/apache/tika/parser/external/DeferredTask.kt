/*
 * Runs one deferred action chosen by kind, casting target to the type that action needs, so a
 * target of the wrong type throws ClassCastException only when run is called. The actions drain a
 * stream, close or reopen a camera, flush queued requests, notify session observers, complete a
 * holder's completer once, run a runnable at raised priority, start a queued recording, update
 * state, start a constraint-tracking delegate or cancel a job. Kind 10 builds a kind-11 instance
 * around the watch job it launches, so completing the worker's result cancels that watch. Actions
 * on shared queues, recordings and workers hold that object's lock.
 */
package org.apache.tika.parser.external

import android.hardware.camera2.CameraDevice
import androidx.lifecycle.ScheduledReopen
import androidx.work.ListenableWorker
import app.runnables.TaskRunnable
import camera.RecordingController
import camera.StateUpdater
import camera2.DeviceState
import camera2.PendingRequestQueue
import camera2.SessionObserver
import checks.Checks
import compat.AvailabilityCallbackWrapper
import constraints.ConstraintsTracker
import executors.InlineExecutor
import kotlinx.coroutines.Job
import futures.CancelledState
import holders.CompleterHolder
import logging.ConstraintTrackingLog
import runtime.WorkRuntime
import watchers.ConstraintWatchers
import worker.ConstraintTrackingWorker
import worker.WorkLogger
import worker.WorkerCreator
import java.io.InputStream
import java.util.LinkedHashSet

/**
 * Any kind outside 0 to 10 runs cancelJob, which needs a Job target.
 */
class DeferredTask(val target: Any, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> drainStream()
            1 -> closeCamera()
            2 -> reopenCamera()
            3 -> submitPending()
            4 -> finishSessions()
            5 -> notifyAccessPrioritiesChanged()
            6 -> completeOnce()
            7 -> runWithRaisedPriority()
            8 -> startPendingRecording()
            9 -> updateState()
            10 -> startDelegate()
            else -> cancelJob()
        }
    }

    /**
     * ExternalParser.drain reads to the end and closes the stream, swallowing IOException, so I/O
     * errors never escape this action.
     */
    private fun drainStream() {
        ExternalParser.drain(target as InputStream)
    }

    private fun closeCamera() {
        (target as CameraDevice).close()
    }

    private fun reopenCamera() {
        val reopen = target as ScheduledReopen
        // Nothing happens when the reopen is cancelled; otherwise the camera must be in REOPENING or
        // REOPENING_QUIRK, or checkState fails before any open is tried.
        if (!reopen.cancelled) {
            Checks.checkState(null, reopen.attempt.camera.state == DeviceState.REOPENING || reopen.attempt.camera.state == DeviceState.REOPENING_QUIRK)
            // Either way the camera is opened with true; which of the two opens runs is left to
            // the attempt's shouldForceOpen.
            if (reopen.attempt.shouldForceOpen()) {
                reopen.attempt.camera.forceOpen(true)
            } else {
                reopen.attempt.camera.open(true)
            }
        }
    }

    private fun submitPending() {
        val queue = target as PendingRequestQueue
        // Holding queue.lock keeps the batch from changing between submit and clear. The finally
        // clears it even when submit throws, so a failed batch of, say, three requests is dropped
        // rather than sent again, and the exception still propagates.
        synchronized(queue.lock) {
            if (!queue.pending.isEmpty()) {
                try {
                    queue.submit(queue.pending)
                } finally {
                    queue.pending.clear()
                }
            }
        }
    }

    private fun finishSessions() {
        val observers = target as LinkedHashSet<*>
        val it = observers.iterator()
        while (it.hasNext()) {
            // Observers are notified in insertion order. An element that is not a SessionObserver
            // throws here, and the ones after it are not notified.
            val sessionObserver = it.next() as SessionObserver
            sessionObserver.onSessionFinished(sessionObserver)
        }
    }

    private fun notifyAccessPrioritiesChanged() {
        (target as AvailabilityCallbackWrapper).callback.onCameraAccessPrioritiesChanged()
    }

    private fun completeOnce() {
        val holder = target as CompleterHolder
        val completer = holder.completer
        if (completer != null) {
            // The holder is cleared after set, so a second run finds null and does nothing; the
            // completer's value is null.
            completer.set(null)
            holder.completer = null
        }
    }

    private fun runWithRaisedPriority() {
        // A negative value raises this thread's priority above the default 0. It is not restored
        // after the runnable returns.
        android.os.Process.setThreadPriority(-3)
        (target as Runnable).run()
    }

    private fun startPendingRecording() {
        val recording = target as RecordingController
        synchronized(recording.lock) {
            // Under the lock the active recording is cleared, and the pending one is taken and
            // cleared before startRecording. A queued recording therefore starts once, and none is
            // left queued.
            recording.activeRecording = null
            val recordingToStart = recording.pendingRecording
            if (recordingToStart != null) {
                recording.pendingRecording = null
                recording.startRecording(recordingToStart)
            }
        }
    }

    private fun updateState() {
        (target as StateUpdater).update()
    }

    // Creates the delegate worker named in the input data and starts it once its constraints are met.
    private fun startDelegate() {
        val worker = target as ConstraintTrackingWorker
        // Nothing runs if the result is already cancelled.
        if (worker.future.value !is CancelledState) {
            // as? gives null for a missing key or a non-String value, which then takes the same
            // failure path as an empty name.
            val className = worker.workerParams.inputData.values.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME") as? String
            val logger = WorkLogger.get()
            if (className != null && className.length != 0) {
                worker.delegate = WorkerCreator.createWorker(worker.appContext, className, worker.workerParams)
                // createWorker returns null for any failure to load, construct or cast the class,
                // which fails the work without retry.
                if (worker.delegate == null) {
                    worker.future.set(ListenableWorker.Result.failure())
                } else {
                    val runtime = WorkRuntime.getInstance(worker.appContext)
                    val specDao = runtime.database.workSpecDao()
                    // The spec is looked up by the worker's own id. If none is found, no watch is
                    // launched and the result is failure.
                    val spec = specDao.getSpec(worker.workerParams.id.toString())
                    if (spec == null) {
                        worker.future.set(ListenableWorker.Result.failure())
                    } else {
                        val trackers = runtime.trackers
                        val tracker = ConstraintsTracker(trackers)
                        val dispatcher = runtime.workTaskExecutor.taskCoroutineDispatcher
                        // The watch starts before the first check below, so constraints that turn
                        // unmet later still set areConstraintsUnmet under worker.lock.
                        val job = ConstraintWatchers.watch(tracker, spec, dispatcher, worker)
                        // Kind 11 cancels the constraint watch job once the result completes, whatever the
                        // outcome.
                        worker.future.addListener(DeferredTask(job, 11), InlineExecutor(2))
                        // Constraints unmet at this moment give retry, and the delegate is never
                        // started; the kind-11 listener still cancels the watch.
                        if (tracker.areAllConstraintsMet(spec)) {
                            try {
                                val startFuture = worker.delegate!!.startWork()
                                // TaskRunnable kind 16 forwards the delegate's result, or a retry if
                                // the constraints are unmet by then.
                                startFuture.addListener(TaskRunnable(worker, startFuture, 16), worker.workerParams.backgroundExecutor)
                            } catch (th: Throwable) {
                                // A throwing startWork gives retry when the constraints are unmet and
                                // failure otherwise, decided under the lock as on the success path.
                                synchronized(worker.lock) {
                                    if (worker.areConstraintsUnmet) {
                                        worker.future.set(ListenableWorker.Result.retry())
                                    } else {
                                        worker.future.set(ListenableWorker.Result.failure())
                                    }
                                }
                            }
                        } else {
                            worker.future.set(ListenableWorker.Result.retry())
                        }
                    }
                }
            } else {
                logger.log(ConstraintTrackingLog.TAG, "No worker to delegate to.")
                worker.future.set(ListenableWorker.Result.failure())
            }
        }
    }

    /**
     * Cancelling a job that has already completed does nothing.
     */
    private fun cancelJob() {
        (target as Job).cancel(null)
    }
}
