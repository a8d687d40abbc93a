/*
 * Runs one of many unrelated deferred actions. The constructor stores a target, an argument and an
 * integer kind, and run uses kind to pick a private method that casts target and argument to the
 * types that action expects. The class keeps no other state, so the caller must pair each kind
 * with objects of matching types; a mismatch throws ClassCastException when the task runs, not
 * when it is built. The actions include posting a JavaScript channel message over a Flutter
 * message channel, camera listener dispatch and teardown, releasing surfaces and writers, and
 * completing worker futures.
 */
package app.runnables

import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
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
import compat.CameraAccessFailure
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

/**
 * run never changes the three fields, so running the same instance again repeats the same action
 * on the same objects.
 */
class TaskRunnable(val target: Any?, val argument: Any?, val kind: Int) : Runnable {

    // Each kind selects one deferred task working on target and argument.
    override fun run() {
        // Any kind outside 0 to 15, negatives included, runs forwardDelegateResult.
        when (kind) {
            0 -> postScriptMessage()
            1 -> pipeToProcess()
            2 -> countTotal()
            3 -> dispatchCaptureResult()
            4 -> deactivateUseCase()
            5 -> reportSurfaceReset()
            6 -> releaseSurface()
            7 -> refreshCameraList()
            8 -> releaseWriter()
            9 -> notifyStateListeners()
            10 -> followForegroundInfo()
            11 -> receiveItem()
            12 -> resetRuntime()
            13 -> releaseBoth()
            14 -> receiveCamera()
            15 -> handleStep()
            else -> forwardDelegateResult()
        }
    }

    private fun postScriptMessage() {
        val channel = target as ScriptChannel
        val message = argument as String
        val registrar = channel.api.registrar
        // A message is sent only for a channel that is still registered in the registrar's
        // instance manager; an unregistered channel takes the error branch and nothing is sent.
        if (!(registrar.instanceManager as InstanceStore).containsInstance(channel)) {
            ErrorFactory.create(
                "missing-instance-error",
                "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                ""
            )
        } else {
            // The payload is a two-element list with the channel first and the message second,
            // encoded with the registrar's codec; the reply goes to a CallbackAdapter.
            BasicMessageChannel(
                registrar.messenger,
                "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                registrar.codec(),
                null
            ).send(listOf(channel, message), CallbackAdapter(FunctionBridge(5), 15))
        }
    }

    private fun pipeToProcess() {
        ExternalParser.pipe(
            target as Process,
            argument as InputStream
        )
    }

    private fun countTotal() {
        AsyncProcessor.countTotal(target as AsyncProcessor, argument as TotalCounter)
    }

    private fun dispatchCaptureResult() {
        val holder = target as CaptureResultListeners
        val pending = HashSet<CaptureResultListener>()
        val listeners = holder.listeners
        // Listeners that return true are gathered during the loop and removed only after it, so
        // the loop never changes the collection it is iterating; a listener that returns false
        // stays registered for later results.
        for (listener in listeners) {
            if (listener.onCaptureResult(argument as TotalCaptureResult)) {
                pending.add(listener)
            }
        }
        if (!pending.isEmpty()) {
            listeners.removeAll(pending)
        }
    }

    private fun deactivateUseCase() {
        val controller = target as CameraDeviceController
        val useCaseId = argument as String
        controller.log("Use case $useCaseId INACTIVE")
        val map = controller.attachState.useCases
        // An inactive use case is dropped from the map only when it is also unattached; an
        // attached one stays with active set to false. The session config is updated in every
        // case, even when the id was never in the map.
        if (map.containsKey(useCaseId)) {
            val useCase = map.get(useCaseId) as UseCaseState
            useCase.active = false
            if (!useCase.attached) {
                map.remove(useCaseId)
            }
        }
        controller.updateSessionConfig()
    }

    /**
     * Reports the session to the listener with the surface-needs-reset code.
     */
    private fun reportSurfaceReset() {
        (target as CaptureSessionErrorListener).onError(argument as CaptureSession, SessionErrorCode.SESSION_ERROR_SURFACE_NEEDS_RESET)
    }

    private fun releaseSurface() {
        (target as Surface).release()
        (argument as SurfaceTexture).release()
    }

    private fun refreshCameraList() {
        val holder = target as CameraPresenceSource
        val completer = argument as ResultCompleter
        try {
            val cameraIdList = holder.cameraManager.getCameraIdList()
            val descriptors = ArrayList<CameraDescriptor>(cameraIdList.size)
            // Each camera id becomes its own descriptor, with a one-element id list and null as
            // the second argument, so three ids give three descriptors.
            for (index in cameraIdList.indices) {
                val ids = arrayListOf(cameraIdList[index])
                descriptors.add(CameraDescriptor(ids, null))
            }
            // In both branches the holder and the completer see the same outcome: the same list
            // with a null error, or null data with the same wrapped CameraQueryException.
            holder.update(descriptors, null)
            completer.set(descriptors)
        } catch (e: CameraAccessFailure) {
            Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
            val error = CameraQueryException(e)
            holder.update(null, error)
            completer.setException(error)
        }
    }

    /**
     * The Releasable is released before the writer holder is marked inactive; closing the writer
     * is skipped when it is null.
     */
    private fun releaseWriter() {
        (target as Releasable).release()
        val writerHolder = argument as ImageWriterHolder
        writerHolder.active.set(false)
        writerHolder.writer?.close()
    }

    private fun notifyStateListeners() {
        val list = target as List<*>
        val entry = argument as VfxEntry
        // currentState is read again for each listener, so every listener gets the entry's state
        // as it stands at that moment.
        for (listener in list as Iterable<StateListener>) {
            listener.onStateChanged(entry.currentState)
        }
    }

    private fun followForegroundInfo() {
        val runner = target as ForegroundRunner
        val result = argument as SettableResult
        // If the runner's future already holds CancelledState, result is cancelled with true and
        // foregroundInfoAsync is never called; otherwise result follows the future that call
        // returns.
        if (runner.future.value is CancelledState) {
            result.cancel(true)
        } else {
            result.setFuture(runner.worker.foregroundInfoAsync())
        }
    }

    private fun receiveItem() {
        val item = target as ReceivedItem
        (argument as Receiver).receive(item)
    }

    private fun resetRuntime() {
        val runtime = target as CameraRuntime
        val completer = argument as ResultCompleter
        val factory = runtime.cameraFactory
        // All four coordinator collections are cleared and operatingMode is reset to 0 inside one
        // lock, so code holding the same lock never sees a partly reset coordinator.
        synchronized(factory.coordinator.lock) {
            factory.coordinator.cameraIdMap.clear()
            factory.coordinator.activeCameraInfos.clear()
            factory.coordinator.cameraIds.clear()
            factory.coordinator.modeListeners.clear()
            factory.coordinator.operatingMode = 0
        }
        factory.cameraTracker.stop()
        // Executor shutdown and thread quit happen only when a handler thread exists. The executor
        // is shut down only if it is a CameraExecutor that is not already shut down, checked under
        // its lock so two resets cannot both call shutdown.
        if (runtime.handlerThread != null) {
            val executor = runtime.executor
            if (executor is CameraExecutor) {
                synchronized(executor.lock) {
                    if (!executor.delegate.isShutdown) {
                        executor.delegate.shutdown()
                    }
                }
            }
            runtime.handlerThread.quit()
        }
        // The completer is set only after the teardown steps, so anyone waiting on it resumes once
        // the handler thread has been told to quit.
        completer.set(null)
    }

    /**
     * argument may be null; in that case only target is released.
     */
    private fun releaseBoth() {
        (target as Releasable).release()
        (argument as Releasable?)?.release()
    }

    private fun receiveCamera() {
        val item = target as CameraItem
        (argument as Receiver).receive(item)
    }

    private fun handleStep() {
        val graph = target as StepGraph
        val step = argument as GraphStep
        // The step is passed as is; the graph decides how to handle it.
        graph.handle(step)
    }

    private fun forwardDelegateResult() {
        val worker = target as ConstraintTrackingWorker
        val startFuture = argument as AsyncResult
        // Under the worker's lock, unmet constraints turn the result into a retry and startFuture is
        // not followed; otherwise the result completes with whatever startFuture yields.
        synchronized(worker.lock) {
            if (worker.areConstraintsUnmet) {
                worker.future.set(ListenableWorker.Result.retry())
            } else {
                worker.future.setFuture(startFuture)
            }
        }
    }
}
