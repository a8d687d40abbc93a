/*
 * Drives ResultCallback with barcode pickers over a 640 by 480 image and a session that counts its
 * closes. Each picker callback queues the barcodes, whether image bytes came, and a width and
 * height. The last test checks ProcessStateTask kind 2 against camera stream use cases.
 */
package app.vpn.bridge

import android.graphics.*
import android.hardware.camera2.CameraCharacteristics
import kotlin.jvm.internal.Ref
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class CameraKindsTest {
    private var closes = 0
    private val calls = LinkedBlockingQueue<List<Any?>>()
    private val session = object : y.l0_2 {
        override val X = 480
        override val Y = 640
        override fun close() { closes++ }
    }

    private fun face(id: String, box: Rect = Rect()) = v3.f_2({ id }, box)

    // The rotation supplier answers turns; with image true, the callback also receives image
    // bytes.
    private fun picker(speed: R3.c?, window: List<Float>?, turns: Int, image: Boolean = false) = Q3.l_2(speed, null, window,
        { E.e0_2 { turns } }, image) { b, img, w, h -> calls += listOf(b, img?.isNotEmpty(), w, h) }

    private fun scan(p: Q3.l_2, vararg faces: v3.f_2) = Ref.ObjectRef<Bitmap?>().apply {
        element = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        ResultCallback(p, session, y3.a_2(640, 480), this, 1).invoke(faces.toList())
    }.element!!

    @Test
    fun barcodesKeepTheScanWindowTurnSizeAndReleaseBitmapAndSession() {
        // As fractions of 640 by 480, the window spans 160..480 by 120..360; it holds "in"
        // exactly, while "out" starts at 100 and is dropped. The 90 turn swaps the size to 480 by
        // 640.
        val sync = scan(picker(null, listOf(0.25f, 0.25f, 0.75f, 0.75f), 90),
            face("in", Rect(160, 120, 480, 360)), face("out", Rect(100, 120, 480, 360)))
        assertEquals(listOf(listOf(mapOf("rawValue" to "in")), null, 480, 640), calls.poll())
        // With the image returned, the callback gets the bitmap's PNG and its own size.
        val async = scan(picker(null, null, 0, true), face("a"))
        assertEquals(listOf(listOf(mapOf("rawValue" to "a")), true, 2, 1), calls.poll(5, TimeUnit.SECONDS))
        // Both bitmaps are recycled, and the session is closed once per scan.
        assertEquals(listOf(true, true, 2), listOf(sync.isRecycled, async.isRecycled, closes))
    }

    @Test
    fun repeatedIdSetClosesTheSessionAndStops() {
        val p = picker(R3.c.NO_DUPLICATES, null, 0)
        scan(p, face("a"), face("b"))
        // The same id set in another order, so only the first scan reports; the set stays in l.
        scan(p, face("b"), face("a"))
        assertEquals(listOf(listOf(mapOf("rawValue" to "a"), mapOf("rawValue" to "b")), null, 640, 480), calls.single())
        assertEquals(listOf(setOf("a", "b"), 2), listOf(p.l, closes))
    }

    @Test
    fun kind2ChecksEveryRecordAgainstTheStreamUseCases() {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES, longArrayOf(0, 3))
        fun supports(vararg useCases: Long) =
            ProcessStateTask(r.h0_2(r.h0_2.Characteristics(cc)), useCases.map { E.R0_2 { it } }, 2).invoke()
        // Every requested use case must be among the listed 0 and 3, so 4 fails.
        assertEquals(listOf(true, false), listOf(supports(3, 0), supports(3, 4)))
    }
}
