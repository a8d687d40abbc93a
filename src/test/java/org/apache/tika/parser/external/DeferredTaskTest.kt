/*
 * Runs DeferredTask over many kinds of targets, each chosen by the integer passed with it, and
 * records in out what each run did. The test class itself is the ResultCompleter for the holder
 * case, so a completion shows up as "set". The cases cover streams, observer sets, completer
 * holders, thread priority, camera close and availability callbacks, scheduled reopens, a pending
 * request queue, a recording controller, and ConstraintTrackingWorker running on a stubbed
 * WorkRuntime.
 */
package org.apache.tika.parser.external

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.*
import androidx.lifecycle.ScheduledReopen
import androidx.work.ListenableWorker.Result
import camera.*
import camera2.*
import completers.*
import futures.*
import holders.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.shadows.*
import runtime.*
import worker.*
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeferredTaskTest : ResultCompleter {
    private val out = ArrayList<Any?>()
    override fun set(value: Any?) = out.add("set")
    /**
     * setException reports false and records nothing, so only successful completions appear in
     * out.
     */
    override fun setException(error: Throwable) = false
    /**
     * Builds the task for target t with kind k and runs it at once on the test thread.
     */
    private fun run(t: Any, k: Int) = DeferredTask(t, k).run()

    @Test
    fun drainsCallsBackAndRaisesPriority() {
        val input = "abc".byteInputStream()
        // Kind 0 drains the stream, so the following read returns -1.
        run(input, 0)
        out += input.read()
        val a = SessionObserver { out += it }
        // Kind 4 calls each observer in the set with that observer itself, so a records itself and
        // the other observer adds nothing.
        run(linkedSetOf(a, SessionObserver {}), 4)
        val holder = CompleterHolder(this)
        // Running the holder twice completes it only once: a single "set".
        repeat(2) { run(holder, 6) }
        // Kind 7 runs the Runnable while the thread's priority reads -3.
        run(Runnable { out += Process.getThreadPriority(Process.myTid()) }, 7)
        run(StateUpdater { out += "upd" }, 9)
        assertEquals(listOf(-1, a, "set", -3, "upd"), out)
    }

    @Test
    fun closesTheCameraAndRelaysAccessPriorities() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        Shadows.shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            // Kind 1 closes the opened camera, which fires onClosed.
            override fun onOpened(camera: CameraDevice) = run(camera, 1)
            override fun onClosed(camera: CameraDevice) { out += "closed" }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }, Handler(Looper.getMainLooper()))
        // Idling delivers onOpened, which closes the camera and fires onClosed.
        ShadowLooper.idleMainLooper()
        // Kind 5 on the wrapper forwards onCameraAccessPrioritiesChanged to the wrapped callback.
        run(compat.AvailabilityCallbackWrapper(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAccessPrioritiesChanged() { out += "priorities" }
        }), 5)
        assertEquals(listOf("closed", "priorities"), out)
    }

    @Test
    fun reopensSubmitsOnceAndStartsPendingRecording() {
        val attempt = object : ReopenAttempt, ReopenAttempt.Camera {
            override val camera get() = this
            override var state = DeviceState.REOPENING
            override fun shouldForceOpen() = state == DeviceState.REOPENING_QUIRK
            override fun forceOpen(f: Boolean) { out += "force" }
            override fun open(f: Boolean) { out += "open" }
        }
        // REOPENING leads to open, REOPENING_QUIRK to forceOpen, and a cancelled reopen to
        // neither.
        run(ScheduledReopen(attempt), 2)
        attempt.state = DeviceState.REOPENING_QUIRK
        run(ScheduledReopen(attempt), 2)
        run(ScheduledReopen(attempt).apply { cancelled = true }, 2)
        val queue = object : PendingRequestQueue() {
            // submit receives the single pending request, then throws.
            override fun submit(requests: List<Any>) { out += requests.single(); error("x") }
        }
        queue.pending += "r"
        // runCatching absorbs submit's error; the final check shows the pending list is empty
        // afterwards.
        runCatching { run(queue, 3) }
        val rec = object : RecordingController() {
            override fun startRecording(recording: Any) { out += recording }
        }
        rec.activeRecording = "old"
        rec.pendingRecording = "next"
        // The first run starts "next" and leaves no active recording; the second run starts
        // nothing.
        repeat(2) { run(rec, 8) }
        assertEquals(listOf("open", "force", "r", "next", 0, null), out + queue.pending.size + rec.activeRecording)
    }

    class Delegate(c: Context, p: WorkParams) : DelegateWorker {
        /**
         * Each started result is kept in started so the test can complete it later.
         */
        override fun startWork() = SettableResult().also { started += it }
        override fun foregroundInfoAsync() = SettableResult()
    }

    @Test
    fun constraintTrackingForwardsRetriesOrFails() {
        val met = MutableStateFlow(true)
        // The spec lookup returns "spec", constraints come from met, and the Unconfined dispatcher
        // runs work in place.
        WorkRuntime.instance = WorkRuntime({ WorkRuntime.SpecDao { "spec" } }, { met },
            WorkRuntime.TaskExecutor(Dispatchers.Unconfined))
        // Builds a worker whose input names the delegate class, runs it as kind 10, and returns
        // its future.
        fun start(name: String?) = ConstraintTrackingWorker(RuntimeEnvironment.getApplication(), WorkParams(UUID.randomUUID(),
            WorkParams.Input(mapOf("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME" to name)), Runnable::run))
            .also { run(it, 10) }.future
        val name = Delegate::class.java.name
        // With constraints met, the delegate starts and its "done" becomes the worker's result.
        val done = start(name)
        started[0].set("done")
        val cut = start(name)
        // Constraints drop while the second delegate runs, so its result is retry and the later
        // "late" is ignored.
        met.value = false
        started[1].set("late")
        // With constraints unmet, the third start retries without starting a delegate, leaving
        // started at 2. A null class name fails. No collector is left on met.
        val results = listOf(done, cut, start(name), start(null)).map { it.value }
        assertEquals(listOf("done", Result.retry(), Result.retry(), Result.failure(), 2, 0),
            results + started.size + met.subscriptionCount.value)
    }

    companion object {
        /**
         * Shared so the test can reach the results of Delegate instances it never constructs
         * itself.
         */
        val started = ArrayList<SettableResult>()
    }
}
