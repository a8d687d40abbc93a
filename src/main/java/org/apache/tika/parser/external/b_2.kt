package org.apache.tika.parser.external

import android.hardware.camera2.CameraDevice
import androidx.lifecycle.L_2
import androidx.work.ListenableWorker
import app.runnables.TaskRunnable
import camera.RecordingController
import camera.StateUpdater
import camera2.DeviceState
import camera2.PendingRequestQueue
import camera2.ReopenAttempt
import camera2.SessionObserver
import checks.Checks
import compat.AvailabilityCallbackWrapper
import constraints.ConstraintsTracker
import executors.InlineExecutor
import kotlinx.coroutines.CoroutineDispatcher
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
 * Any kind outside 0 to 10 runs run_11, which needs a Job target.
 */
class b_2(val target: Any, val kind: Int) : Runnable {

    @Override
    override fun run() {
        when (kind) {
            0 -> run_0()
            1 -> run_1()
            2 -> run_2()
            3 -> run_3()
            4 -> run_4()
            5 -> run_5()
            6 -> run_6()
            7 -> run_7()
            8 -> run_8()
            9 -> run_9()
            10 -> run_10()
            else -> run_11()
        }
    }

    private fun run_0() {
        ExternalParser.a(target as InputStream)
    }

    private fun run_1() {
        (target as CameraDevice).close()
    }

    private fun run_2() {
        val closed = target as L_2
        // Nothing happens when T is set; otherwise the camera must be in REOPENING or
        // REOPENING_QUIRK, or checkState fails before any open is tried.
        if (!closed.T) {
            Checks.checkState(null, (closed.V as ReopenAttempt).camera.state == DeviceState.REOPENING || (closed.V as ReopenAttempt).camera.state == DeviceState.REOPENING_QUIRK)
            if ((closed.V as ReopenAttempt).shouldForceOpen()) {
                (closed.V as ReopenAttempt).camera.forceOpen(true)
            } else {
                (closed.V as ReopenAttempt).camera.open(true)
            }
        }
    }

    private fun run_3() {
        val closed = target as PendingRequestQueue
        synchronized(closed.lock) {
            // An empty queue skips submit; clearing in finally drops the batch even if submit
            // throws, so it is never submitted twice.
            if (!closed.pending.isEmpty()) {
                try {
                    closed.submit(closed.pending)
                } finally {
                    closed.pending.clear()
                }
            }
        }
    }

    private fun run_4() {
        val observer = target as LinkedHashSet<*>
        val it = observer.iterator()
        while (it.hasNext()) {
            val sessionObserver = it.next() as SessionObserver
            // Observers are called in the set's insertion order, each passed itself.
            sessionObserver.onSessionFinished(sessionObserver)
        }
    }

    private fun run_5() {
        (target as AvailabilityCallbackWrapper).callback.onCameraAccessPrioritiesChanged()
    }

    private fun run_6() {
        val closed = target as CompleterHolder
        val callback = closed.completer
        // completer is cleared after being set, so running this again does nothing.
        if (callback != null) {
            callback.set(null as Void?)
            closed.completer = null
        }
    }

    private fun run_7() {
        // The changed priority stays on the current thread after target returns.
        android.os.Process.setThreadPriority(-3)
        (target as Runnable).run()
    }

    private fun run_8() {
        val recording = target as RecordingController
        synchronized(recording.lock) {
            recording.activeRecording = null
            // pendingRecording is cleared before starting it, under the same lock, so a later run
            // cannot start the same recording again.
            var recordingToStart = recording.pendingRecording
            if (recordingToStart != null) {
                recording.pendingRecording = null
                recording.startRecording(recordingToStart)
            }
        }
    }

    private fun run_9() {
        (target as StateUpdater).update()
    }

    // Creates the delegate worker named in the input data and starts it once its constraints are met.
    private fun run_10() {
        val worker = target as ConstraintTrackingWorker
        // Nothing runs if Z is already cancelled.
        if (worker.Z.value !is CancelledState) {
            val className: Any? = worker.workerParams.b.values.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
            var className2: String? = null
            // A missing, non-String or empty class name falls through to the failure branch below.
            if (className is String) {
                className2 = className
            }
            val logger = WorkLogger.get()
            if (className2 != null && className2.length != 0) {
                val context = worker.appContext
                val workerParameters = worker.W
                worker.a0 = WorkerCreator.createWorker(context, className2, workerParameters)
                // A worker that cannot be created from the class name, like a missing spec below,
                // ends in failure rather than retry.
                if (worker.a0 == null) {
                    val tag = ConstraintTrackingLog.TAG
                    val future = worker.Z
                    future.set(ListenableWorker.Result.failure())
                } else {
                    val runtime = WorkRuntime.getInstance(worker.appContext)
                    val specDao = runtime.database.workSpecDao()
                    val spec = specDao.getSpec(worker.workerParams.a.toString())
                    if (spec == null) {
                        val future = worker.Z
                        val tag = ConstraintTrackingLog.TAG
                        future.set(ListenableWorker.Result.failure())
                    } else {
                        val trackers = runtime.trackers
                        val tracker = ConstraintsTracker(trackers)
                        val dispatcher = runtime.workTaskExecutor.taskCoroutineDispatcher as CoroutineDispatcher
                        val job = ConstraintWatchers.watch(tracker, spec, dispatcher, worker)
                        // Kind 11 cancels the constraint watch job once Z completes, whatever the
                        // outcome.
                        worker.Z.addListener(b_2(job, 11), InlineExecutor(2))
                        if (tracker.areAllConstraintsMet(spec)) {
                            val tag = ConstraintTrackingLog.TAG
                            try {
                                val startFuture = worker.a0!!.startWork()
                                // TaskRunnable kind 16 forwards the delegate's result into Z, or a
                                // retry if Y is set by then.
                                startFuture.addListener(TaskRunnable(worker, startFuture, 16), worker.workerParams.d)
                            } catch (th: Throwable) {
                                val failureTag = ConstraintTrackingLog.TAG
                                // A throwing startWork gives retry when Y is set and failure
                                // otherwise, decided under X as on the success path.
                                synchronized(worker.X) {
                                    if (worker.Y) {
                                        worker.Z.set(ListenableWorker.Result.retry())
                                    } else {
                                        worker.Z.set(ListenableWorker.Result.failure())
                                    }
                                }
                            }
                        } else {
                            val tag = ConstraintTrackingLog.TAG
                            // Unmet constraints end this run with a retry instead of starting the
                            // delegate.
                            worker.Z.set(ListenableWorker.Result.retry())
                        }
                    }
                }
            } else {
                logger.log(ConstraintTrackingLog.TAG, "No worker to delegate to.")
                worker.Z.set(ListenableWorker.Result.failure())
            }
        }
    }

    private fun run_11() {
        (target as Job).cancel(null)
    }
}
