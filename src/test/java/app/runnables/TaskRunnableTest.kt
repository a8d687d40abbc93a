package app.runnables

import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.view.Surface
import androidx.work.ListenableWorker.Result
import camera.*
import camera2.*
import common.ImageWriterHolder
import compat.*
import completers.ResultCompleter
import core.*
import foreground.ForegroundRunner
import futures.*
import io.flutter.plugin.common.BinaryMessenger
import items.ReceivedItem
import listeners.StateListener
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.*
import org.apache.tika.pipes.pipesiterator.TotalCountResult.Status.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTotalCaptureResult
import presence.CameraPresenceSource
import tracking.VfxEntry
import worker.*
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val log = ArrayList<Any?>()
    private fun run(t: Any?, a: Any?, k: Int) = TaskRunnable(t, a, k).run()

    @Test
    fun scriptChannelPostsOnlyForKnownInstances() {
        var known = false
        val ch = object : ScriptChannel, ScriptChannel.Api, ScriptChannel.Registrar {
            override val api get() = this
            override val registrar get() = this
            override val instanceManager = object : InstanceStore {
                override fun containsInstance(instance: Any?) = known
                override fun remove(identifier: Long) {}
                override fun clear() {}
            }
            override val messenger = object : BinaryMessenger {
                override fun setMessageHandler(channel: String, handler: Any?) {}
                override fun send(channel: String, message: Any?, reply: Any?) { log += listOf(channel.substringAfterLast('.'), message) }
            }
            override fun codec() = MessageCodecHolder.codec.value
        }
        run(ch, "hi", 0)
        known = true
        run(ch, "hi", 0)
        assertEquals(listOf(listOf("postMessage", listOf(ch, "hi"))), log)
    }

    @Test
    fun processInputAndTotalCount() {
        val p = ProcessBuilder("cat").start()
        run(p, "abc".byteInputStream(), 1)
        p.outputStream.close()
        assertEquals("abc", p.inputStream.reader().readText())
        val counts = ArrayDeque(listOf(TotalCountResult(0, NOT_COMPLETED), TotalCountResult(7, COMPLETED)))
        val processor = AsyncProcessor()
        run(processor, object : TotalCounter {
            override fun startTotalCount() { log += "start" }
            override fun getTotalCount() = counts.removeFirst()
        }, 2)
        assertEquals(listOf("start", 7L), log + processor.totalCountResult!!.totalCount)
    }

    @Test
    fun forwardsAndReleases() {
        val item = object : ReceivedItem {}
        val cam = object : CameraItem {}
        val step = object : GraphStep {}
        val writer = ImageWriterHolder(AtomicBoolean(true), null)
        run(CaptureSessionErrorListener { _, e -> log += e }, object : CaptureSession {}, 5)
        run(Releasable { log += "w" }, writer, 8)
        run(listOf(StateListener { log += it }, StateListener { log += "2$it" }), VfxEntry("on"), 9)
        run(item, Receiver { log += it }, 11)
        run(Releasable { log += "a" }, Releasable { log += "b" }, 13)
        run(Releasable { log += "c" }, null, 13)
        run(cam, Receiver { log += it }, 14)
        run(StepGraph { log += it }, step, 15)
        assertEquals(listOf(SessionErrorCode.SESSION_ERROR_SURFACE_NEEDS_RESET, "w", "on", "2on", item, "a", "b", "c", cam, step), log)
        assertFalse(writer.active.get())
        val surface = Surface(SurfaceTexture(0))
        run(surface, SurfaceTexture(0), 6)
        assertFalse(surface.isValid)
    }

    @Test
    fun captureListenersAndInactiveUseCases() {
        val keep = CaptureResultListener { false }
        val holder = CaptureResultListeners(hashSetOf(CaptureResultListener { true }, keep))
        run(holder, ShadowTotalCaptureResult.newTotalCaptureResult(), 3)
        assertEquals(setOf(keep), holder.listeners)
        val ctl = object : CameraDeviceController {
            override val attachState = CameraDeviceController.AttachState()
            override fun log(message: String) {}
            override fun updateSessionConfig() { log += "update" }
        }
        val attached = UseCaseState(true, true)
        ctl.attachState.useCases += mapOf("a" to attached, "d" to UseCaseState(false, true))
        for (id in listOf("a", "d", "x")) run(ctl, id, 4)
        assertEquals(listOf("a"), ctl.attachState.useCases.keys.toList())
        assertEquals(listOf(false, 3), listOf(attached.active, log.size))
    }

    @Test
    fun cameraListIsQueriedAndFailureReported() {
        class Src(ids: Array<String>?) : CameraPresenceSource, ResultCompleter {
            override val cameraManager = CameraManagerWrapper { ids ?: throw CameraAccessFailure("off") }
            override fun update(cameras: List<CameraDescriptor>?, error: Throwable?) { log += listOf(cameras, error?.cause?.message) }
            override fun set(value: Any?) = log.add(value)
            override fun setException(error: Throwable) = log.add(error.javaClass.simpleName)
        }
        val ok = Src(arrayOf("0", "1"))
        run(ok, ok, 7)
        val bad = Src(null)
        run(bad, bad, 7)
        val list = listOf(CameraDescriptor(listOf("0"), null), CameraDescriptor(listOf("1"), null))
        assertEquals(listOf(listOf(list, null), list, listOf(null, "off"), "CameraQueryException"), log)
    }

    @Test
    fun foregroundInfoAndDelegateResultFollowOrCancel() {
        val info = SettableResult()
        val worker = object : DelegateWorker {
            override fun startWork() = info
            override fun foregroundInfoAsync() = info
        }
        val live = SettableResult()
        run(ForegroundRunner(SettableResult(), worker), live, 10)
        val skipped = SettableResult()
        run(ForegroundRunner(SettableResult().apply { cancel(true) }, worker), skipped, 10)
        val params = WorkParams(UUID.randomUUID(), WorkParams.Input(emptyMap()), Runnable::run)
        val follows = ConstraintTrackingWorker(RuntimeEnvironment.getApplication(), params)
        val unmet = ConstraintTrackingWorker(RuntimeEnvironment.getApplication(), params).apply { Y = true }
        run(follows, info, 16)
        run(unmet, info, -1)
        info.set("fg")
        assertEquals(listOf("fg", "fg", Result.retry()), listOf(live.value, follows.Z.value, unmet.Z.value))
        assertTrue(skipped.value is CancelledState)
    }

    @Test
    fun runtimeResetClearsShutsDownAndQuits() {
        val co = CameraRuntime.Coordinator()
        co.cameraIdMap["0"] = 1; co.cameraIds += 1; co.activeCameraInfos += 1; co.modeListeners += 1; co.operatingMode = 2
        val pool = Executors.newSingleThreadExecutor()
        val thread = HandlerThread("cam").apply { start() }
        val done = object : ResultCompleter {
            override fun set(value: Any?) = log.add("set")
            override fun setException(error: Throwable) = false
        }
        run(CameraRuntime(CameraRuntime.Factory(co) { log += "stop" }, thread, CameraExecutor(pool)), done, 12)
        thread.join(5000)
        assertEquals(listOf("stop", "set"), log)
        assertTrue(pool.isShutdown && !thread.isAlive && co.operatingMode == 0 && co.cameraIdMap.isEmpty())
        assertTrue(listOf(co.cameraIds, co.activeCameraInfos, co.modeListeners).all { it.isEmpty() })
    }
}
