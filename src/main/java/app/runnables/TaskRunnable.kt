package app.runnables

import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.util.Log
import android.view.Surface
import androidx.work.ListenableWorker
import callbacks.CallbackAdapter
import camera.CameraDescriptor
import camera.CameraExecutor
import camera.CameraItem
import camera.CameraQueryException
import camera.CameraRuntime
import camera.GraphStep
import camera.StepGraph
import camera2.CameraDeviceController
import camera2.CaptureResultListener
import camera2.CaptureResultListeners
import common.ImageWriterHolder
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import compat.CameraAccessFailure
import compat.CameraManagerWrapper
import completers.ResultCompleter
import core.CaptureSession
import core.CaptureSessionErrorListener
import core.Receiver
import core.Releasable
import core.SessionErrorCode
import core.UseCaseState
import errors.ErrorFactory
import foreground.ForegroundRunner
import app.vpn.control.FunctionBridge
import futures.CancelledState
import futures.SettableResult
import items.ReceivedItem
import listeners.StateListener
import logging.ConstraintTrackingLog
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import presence.CameraPresenceSource
import results.AsyncResult
import tracking.VfxEntry
import worker.ConstraintTrackingWorker
import java.io.InputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Which fields a task reads, and how they are cast, depends on kind; a target or argument of the
 * wrong type fails with ClassCastException only when the task runs.
 */
class TaskRunnable(val target: Any?, val argument: Any?, val kind: Int) : Runnable {

    // Each kind selects one deferred task working on target and argument.
    override fun run() {
        // Any kind outside 0 to 15, negatives included, runs run_16.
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
            11 -> run_11()
            12 -> run_12()
            13 -> run_13()
            14 -> run_14()
            15 -> run_15()
            else -> run_16()
        }
    }

    private fun run_0() {
        val pending = target as ScriptChannel
        val functionBridge = FunctionBridge(5)
        val target2 = pending.api
        val str = argument as String
        val baseInstanceManager = target2.registrar
        if (!(baseInstanceManager.instanceManager as InstanceStore).containsInstance(pending)) {
            ErrorFactory.create(
                "missing-instance-error",
                "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                ""
            )
        } else {
            val codec = baseInstanceManager.codec()
            // The posted message carries the channel itself followed by the string.
            BasicMessageChannel(
                baseInstanceManager.messenger as BinaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                codec,
                null
            ).send(listOf(pending, str), CallbackAdapter(functionBridge, 15))
        }
    }

    private fun run_1() {
        ExternalParser.b(
            target as Process,
            argument as InputStream
        )
    }

    private fun run_2() {
        AsyncProcessor.a(target as AsyncProcessor, argument as TotalCounter)
    }

    private fun run_3() {
        val captureCbHolder = target as CaptureResultListeners
        // Listeners that return true are collected here and removed after the loop, because
        // removing from the HashSet while iterating it would throw
        // ConcurrentModificationException.
        val pending = HashSet<CaptureResultListener>()
        val listeners = captureCbHolder.listeners as HashSet<CaptureResultListener>
        val mIt: Iterator<CaptureResultListener> = listeners.iterator()
        while (mIt.hasNext()) {
            val cb = mIt.next()
            if (cb.onCaptureResult(argument as TotalCaptureResult)) {
                pending.add(cb)
            }
        }
        if (!pending.isEmpty()) {
            listeners.removeAll(pending)
        }
    }

    private fun run_4() {
        val attachManager = target as CameraDeviceController
        val useCaseId = argument as String
        attachManager.log("Use case $useCaseId INACTIVE")
        val map = attachManager.attachState.useCases
        // An unknown id changes nothing here, but the session config is still updated below.
        if (map.containsKey(useCaseId)) {
            val useCase = map.get(useCaseId) as UseCaseState
            useCase.active = false
            // The entry is kept while the use case is still attached; it is dropped only once it
            // is neither active nor attached.
            if (!useCase.attached) {
                map.remove(useCaseId)
            }
        }
        attachManager.updateSessionConfig()
    }

    private fun run_5() {
        (target as CaptureSessionErrorListener).onError(argument as CaptureSession, SessionErrorCode.SESSION_ERROR_SURFACE_NEEDS_RESET)
    }

    private fun run_6() {
        (target as Surface).release()
        (argument as SurfaceTexture).release()
    }

    private fun run_7() {
        val holder = target as CameraPresenceSource
        val completer = argument as ResultCompleter
        try {
            val cameraIdList = (holder.cameraManager as CameraManagerWrapper).getCameraIdList()
            val mutableList = ArrayList<CameraDescriptor>(cameraIdList.size)
            for (index in cameraIdList.indices) {
                // Each descriptor holds a one-element list with a single camera id, so three ids
                // give three descriptors.
                val ids = arrayListOf(cameraIdList[index])
                mutableList.add(CameraDescriptor(ids, null))
            }
            mutableList.joinToString()
            holder.update(mutableList, null)
            completer.set(mutableList)
        } catch (e: CameraAccessFailure) {
            Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
            val error = CameraQueryException(e)
            holder.update(null, error)
            completer.setException(error)
        }
    }

    /**
     * Target is released before the writer is marked inactive and closed; a null writer is
     * skipped.
     */
    private fun run_8() {
        (target as Releasable).release()
        val writerHolder = argument as ImageWriterHolder
        (writerHolder.active as AtomicBoolean).set(false)
        (writerHolder.writer as ImageWriter?)?.close()
    }

    private fun run_9() {
        val list = target as List<*>
        val entry = argument as VfxEntry
        for (listener in list as Iterable<StateListener>) {
            listener.onStateChanged(entry.currentState)
        }
    }

    private fun run_10() {
        val runner = target as ForegroundRunner
        val result = argument as SettableResult
        // A cancelled runner cancels result instead of asking the worker for foreground info;
        // otherwise result follows the worker's future.
        if (runner.future.value is CancelledState) {
            result.cancel(true)
        } else {
            result.setFuture(runner.worker.foregroundInfoAsync())
        }
    }

    private fun run_11() {
        val item = target as ReceivedItem
        (argument as Receiver).receive(item)
    }

    private fun run_12() {
        val runtime = target as CameraRuntime
        val callback = argument as ResultCompleter
        val videoPipeline = runtime.cameraFactory
        // All coordinator collections and the mode are reset under one lock, so code holding that
        // lock never sees them half cleared.
        synchronized(videoPipeline.coordinator.lock) {
            videoPipeline.coordinator.cameraIdMap.clear()
            videoPipeline.coordinator.activeCameraInfos.clear()
            videoPipeline.coordinator.cameraIds.clear()
            videoPipeline.coordinator.modeListeners.clear()
            videoPipeline.coordinator.operatingMode = 0
        }
        videoPipeline.cameraTracker.stop()
        // With no handler thread, the executor is not shut down either.
        if (runtime.handlerThread != null) {
            val executor = runtime.executor
            if (executor is CameraExecutor) {
                // isShutdown is checked under the executor's lock, so shutdown is requested only
                // once even if two resets race.
                synchronized(executor.lock) {
                    if (!executor.delegate.isShutdown) {
                        executor.delegate.shutdown()
                    }
                }
            }
            runtime.handlerThread.quit()
        }
        // The completer is set only after shutdown and quit have been requested.
        callback.set(null as Void?)
    }

    /**
     * Target is always released first; a null argument is skipped.
     */
    private fun run_13() {
        (target as Releasable).release()
        (argument as Releasable?)?.release()
    }

    private fun run_14() {
        val item = target as CameraItem
        (argument as Receiver).receive(item)
    }

    private fun run_15() {
        val graph = target as StepGraph
        val step = argument as GraphStep
        graph.handle(step)
    }

    private fun run_16() {
        val constraintTrackingWorker = target as ConstraintTrackingWorker
        val startFuture = argument as AsyncResult
        // Under X, a set Y turns the result into a retry and startFuture is not followed;
        // otherwise Z completes with whatever startFuture yields.
        synchronized(constraintTrackingWorker.X) {
            if (constraintTrackingWorker.Y) {
                val result = constraintTrackingWorker.Z
                val tag = ConstraintTrackingLog.TAG
                result.set(ListenableWorker.Result.retry())
            } else {
                constraintTrackingWorker.Z.setFuture(startFuture)
            }
        }
    }
}
