/*
 * Runs TaskRunnable over small hand-built targets and arguments for many kind numbers. It checks
 * each kind's effect through out, which the fakes and this class append to; this class is the
 * ResultCompleter several kinds are given.
 */
package app.runnables

import android.os.HandlerThread
import camera.*
import camera2.*
import common.*
import compat.*
import completers.*
import core.*
import foreground.*
import futures.*
import io.flutter.plugin.common.*
import listeners.*
import org.apache.tika.pipes.async.*
import org.apache.tika.pipes.pipesiterator.*
import org.apache.tika.pipes.pipesiterator.TotalCountResult.Status.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.shadows.*
import presence.*
import tracking.*
import worker.*
import java.util.concurrent.*
import java.util.concurrent.atomic.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest : ResultCompleter {
    private val out = ArrayList<Any?>()
    private fun run(t: Any?, a: Any?, k: Int) = TaskRunnable(t, a, k).run()
    override fun set(value: Any?) = out.add(value)
    override fun setException(error: Throwable) = out.add(error is CameraQueryException)

    @Test
    fun postsForKnownInstanceAndCounts() {
        var known = false
        // One object serves as channel, api, registrar, instance store and messenger, with each
        // getter returning itself; send records the message, and containsInstance answers known.
        val ch = object : ScriptChannel, ScriptChannel.Api, ScriptChannel.Registrar, InstanceStore, BinaryMessenger {
            override val api get() = this
            override val registrar get() = this
            override val instanceManager get() = this
            override val messenger get() = this
            override fun codec() = MessageCodecHolder.codec.value
            override fun containsInstance(i: Any?) = known
            override fun remove(id: Long) {}
            override fun clear() {}
            override fun setMessageHandler(c: String, h: Any?) {}
            override fun send(c: String, message: Any?, r: Any?) { out.add(message) }
        }
        // The instance is unknown at first, so only the second run may send, and out must hold a
        // single [ch, "hi"] message.
        run(ch, "hi", 0)
        known = true
        run(ch, "hi", 0)
        // The counter reports NOT_COMPLETED, then COMPLETED with 7; the processor must end holding
        // 7, which AsyncProcessor.countTotal stores after one 500 ms wait.
        val counts = listOf(TotalCountResult(0, NOT_COMPLETED), TotalCountResult(7, COMPLETED)).iterator()
        val processor = AsyncProcessor()
        run(processor, object : TotalCounter {
            override fun startTotalCount() {}
            override fun getTotalCount() = counts.next()
        }, 2)
        assertEquals(listOf(listOf(ch, "hi"), 7L), out + processor.totalCountResult?.totalCount)
    }

    @Test
    fun forwardsReleasesAndQueries() {
        val writer = ImageWriterHolder(AtomicBoolean(true), null)
        // These runs add to out in order: the session error code, "w", "on", "a" then "b", the two
        // receiver kinds, 15, then two "update" calls.
        run(CaptureSessionErrorListener { _, e -> out += e }, object : CaptureSession {}, 5)
        run(Releasable { out += "w" }, writer, 8)
        run(listOf(StateListener { out += it }), VfxEntry("on"), 9)
        run(Releasable { out += "a" }, Releasable { out += "b" }, 13)
        for (k in listOf(11, 14)) run(object : items.ReceivedItem, CameraItem {}, Receiver { out += k }, k)
        run(StepGraph { out += 15 }, object : GraphStep {}, 15)
        val keep = CaptureResultListener { false }
        // Only the listener answering false is expected to remain after kind 3.
        val holder = CaptureResultListeners(hashSetOf(CaptureResultListener { true }, keep))
        run(holder, TotalCaptureResultBuilder.newBuilder().build(), 3)
        val ctl = object : CameraDeviceController {
            override val attachState = CameraDeviceController.AttachState()
            override fun log(message: String) {}
            override fun updateSessionConfig() { out += "update" }
        }
        val attached = UseCaseState(true, true)
        // Kind 4 must reconfigure for both ids, drop "d", and leave "a" in the map with its active
        // flag false.
        ctl.attachState.useCases += mapOf("a" to attached, "d" to UseCaseState(false, true))
        for (id in listOf("a", "d")) run(ctl, id, 4)
        // With ids present, out gains the descriptor list twice; when the manager throws, update
        // gets the cause message "off" and setException a CameraQueryException.
        for (ids in listOf(arrayOf("0"), null)) run(object : CameraPresenceSource {
            override val cameraManager = CameraManagerWrapper { ids ?: throw CameraAccessFailure("off") }
            override fun update(cameras: List<CameraDescriptor>?, error: Throwable?) { out.add(cameras ?: error?.cause?.message) }
        }, this, 7)
        val list = listOf(CameraDescriptor(listOf("0"), null))
        // Trailing entries: the writer is inactive, only keep remains, only "a" is left, and its
        // state is inactive.
        assertEquals(listOf(SessionErrorCode.SESSION_ERROR_SURFACE_NEEDS_RESET, "w", "on", "a", "b", 11, 14, 15, "update", "update", list,
            list, "off", true, false, keep, "a", false), out + writer.active.get() + holder.listeners + ctl.attachState.useCases.keys + attached.active)
    }

    @Test
    fun feedsTheProcessAndReleasesTheSurface() {
        val cat = ProcessBuilder("cat").start()
        run(cat, "in".byteInputStream(), 1)
        // Closing cat's stdin lets it finish, so readText returns the copied "in".
        cat.outputStream.close()
        val texture = object : android.graphics.SurfaceTexture(0) {
            override fun release() { out += "texture" }
        }
        val surface = android.view.Surface(texture)
        // Kind 6 must leave the surface invalid and release the texture.
        run(surface, texture, 6)
        assertEquals(listOf("in", false, "texture"), listOf(cat.inputStream.reader().readText(), surface.isValid) + out)
    }

    @Test
    fun foregroundInfoFollowsWorkerUnlessCancelledAndRuntimeResets() {
        val info = SettableResult()
        val worker = object : DelegateWorker {
            override fun startWork() = info
            override fun foregroundInfoAsync() = info
        }
        val r = List(3) { SettableResult() }
        run(ForegroundRunner(SettableResult(), worker), r[0], 10)
        // A cancelled future must turn r[2] into CancelledState; r[0] is set only later by
        // info.set, so it has to follow the worker's foreground info after completion.
        run(ForegroundRunner(r[1].apply { cancel(true) }, worker), r[2], 10)
        info.set("fg")
        // One camera id and mode 2 beforehand; the final check expects their sum to be 0 after
        // kind 12.
        val co = CameraRuntime.Coordinator().apply { cameraIdMap["0"] = 1; operatingMode = 2 }
        val pool = Executors.newSingleThreadExecutor()
        val thread = HandlerThread("cam").apply { start() }
        run(CameraRuntime(CameraRuntime.Factory(co) { out += "stop" }, thread, CameraExecutor(pool)), this, 12)
        thread.join(5000)
        // The null after "stop" is what kind 12 hands this class's set.
        assertEquals(listOf("stop", null, "fg", true, true, 0), out + r[0].value + (r[2].value is CancelledState) +
            (pool.isShutdown && !thread.isAlive) + (co.cameraIdMap.size + co.operatingMode))
    }
}
