package app.vpn.bridge

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraKindsTest {
    private var closes = 0
    private val calls = mutableListOf<List<Any?>>()
    private val session = object : y.l0_2 {
        override val X = 480
        override val Y = 640
        override fun close() { closes++ }
    }

    private fun face(id: String, box: Rect) = v3.f_2(object : v3.f_2.Source { override fun L() = id }, box)

    private fun picker(speed: R3.c?, window: List<Float>?, turns: Int) = Q3.l_2(speed, null, window,
        object : Q3.l_2.Camera { override fun a() = object : E.e0_2 { override fun b() = turns } }, false,
        { b, img, w, h -> calls += listOf(b, img, w, h) })

    private fun scan(p: Q3.l_2, bitmap: Ref.ObjectRef<Bitmap?>, vararg faces: v3.f_2) =
        ResultCallback(p, session, y3.a_2(640, 480), bitmap, 1).invoke(faces.toList())

    @Test
    fun barcodesKeepTheScanWindowTurnSizeAndReleaseBitmapAndSession() {
        val bitmap = Ref.ObjectRef<Bitmap?>().apply { element = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
        scan(picker(null, listOf(0.25f, 0.25f, 0.75f, 0.75f), 90), bitmap,
            face("in", Rect(160, 120, 480, 360)), face("out", Rect(100, 120, 480, 360)))
        assertEquals(listOf(listOf(listOf(mapOf("rawValue" to "in")), null, 480, 640)), calls)
        assertEquals(listOf(true, 1), listOf(bitmap.element!!.isRecycled, closes))
    }

    @Test
    fun repeatedIdSetClosesTheSessionAndStops() {
        val p = picker(R3.c.NO_DUPLICATES, null, 0)
        scan(p, Ref.ObjectRef(), face("a", Rect()), face("b", Rect()))
        scan(p, Ref.ObjectRef(), face("b", Rect()), face("a", Rect()))
        assertEquals(listOf(listOf(mapOf("rawValue" to "a"), mapOf("rawValue" to "b")), null, 640, 480), calls.single())
        assertEquals(listOf(setOf("a", "b"), 2), listOf(p.l, closes))
    }

    @Test
    fun kind2ChecksEveryRecordAgainstTheStreamUseCases() {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES, longArrayOf(0, 3))
        fun supports(vararg useCases: Long) = ProcessStateTask(r.h0_2(r.h0_2.Characteristics(cc)),
            useCases.map { u -> E.R0_2(object : E.R0_2.Config { override fun a() = u }) }, 2).invoke()
        assertEquals(listOf(true, false), listOf(supports(3, 0), supports(3, 4)))
    }
}
