package app.vpn.bridge

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import com.pelrevo.app.openvpn.OmenOpenVpnService
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import compat.ServiceStarter
import app.vpn.bridge2.BarcodeMapper
import java.io.ByteArrayOutputStream

/**
 * Kind 0 handles the VPN permission result, and any other kind filters barcode results. The fields
 * are cast per kind, so wrong types throw ClassCastException.
 */
class ResultCallback(
    val context: Any?,
    val server: Any?,
    val config: Any?,
    val callback: Any?,
    val kind: Int
) : (Any?) -> Any {

    override fun invoke(o: Any?): Any = when (kind) {
        0 -> onPermissionResult((context as Context), (o as Boolean), (server as String?), (config as String), (callback as MethodChannel.Result))
        else -> onBarcodes((context as Q3.l_2), (o as List<v3.f_2>), (server as y.l0_2), (config as y3.a_2), (callback as Ref.ObjectRef<Bitmap?>))
    }

    private fun onPermissionResult(
        context: Context,
        success: Boolean,
        server: String?,
        config: String,
        result: MethodChannel.Result
    ) {
        // The active flag and the service start happen only when permission was granted. Flutter
        // always gets a reply, which is false on denial.
        if (success) {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("omen_openvpn_active", true)
                .apply()

            val intent = Intent(context, OmenOpenVpnService::class.java)
                .setAction("com.pelrevo.app.openvpn.START")
                .putExtra("config", config)
                .putExtra("server", server)
            ServiceStarter.startService(context, intent)
        }
        result.success(success)
    }

    private fun onBarcodes(
        picker: Q3.l_2,
        barcodes: List<v3.f_2>,
        image: y.l0_2,
        size: y3.a_2,
        bitmapRef: Ref.ObjectRef<Bitmap?>
    ) {
        // A frame with the same IDs as the last one is dropped and its image closed. An empty ID
        // set never replaces the stored one.
        if (picker.r == R3.c.NO_DUPLICATES) {
            val ids = barcodes.mapNotNull { it.a.L() }
            val unique = ids.toSet()
            if (unique == picker.l) {
                image.close()
                return
            }
            if (unique.isNotEmpty()) {
                picker.l = unique
            }
        }

        val kept = barcodes.mapNotNull { barcode ->
            val box = picker.p ?: return@mapNotNull BarcodeMapper.toMap(barcode)
            val barcodeBox = barcode.b ?: return@mapNotNull null
            // The scan window is given as fractions of the image size.
            val contains = try {
                val width = image.Y.toFloat()
                val height = image.X.toFloat()
                // For example, window [0.25, 0.25, 0.75, 0.75] on a 640x480 image gives Rect(160,
                // 120, 480, 360).
                Rect(
                    (box[0].toFloat() * width).roundToInt(),
                    (box[1].toFloat() * height).roundToInt(),
                    (box[2].toFloat() * width).roundToInt(),
                    (box[3].toFloat() * height).roundToInt()
                ).contains(barcodeBox)
            } catch (e: IllegalArgumentException) {
                false
            }
            if (contains) BarcodeMapper.toMap(barcode) else null
        }

        // When nothing is kept, the image is closed and the callback is not called.
        if (kept.isEmpty()) {
            image.close()
            return
        }

        val turns = picker.h?.a()?.let { (it as E.e0_2).b() } ?: 0
        // For 0 or 180 turns, size.c and size.d are passed in that order. For 90 or 270 turns they
        // are swapped.
        val rotated = turns % 180 == 0
        if (picker.t) {
            // The bitmap and the image are handed to run here instead of being released in this
            // method.
            CoroutineScope(Dispatchers.IO).launch { run(bitmapRef, image, picker, kept) }
        } else {
            picker.c_2.invoke(kept, null, if (rotated) size.c else size.d, if (rotated) size.d else size.c)
            // The bitmap is released before the image is closed.
            bitmapRef.element?.recycle()
            image.close()
        }
    }

    // The bitmap goes to the callback as PNG bytes with its own size; it and the image are
    // released first.
    private fun run(bitmapRef: Ref.ObjectRef<Bitmap?>, image: y.l0_2, picker: Q3.l_2, kept: List<Map<String, Any?>>) {
        val bitmap = bitmapRef.element
        val bytes = bitmap?.let { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }
        val width = bitmap?.width
        val height = bitmap?.height
        bitmap?.recycle()
        image.close()
        picker.c_2.invoke(kept, bytes, width, height)
    }
}
