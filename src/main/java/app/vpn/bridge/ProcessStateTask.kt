/*
 * Runs one of three jobs chosen by kind, casting target and argument to the types that job needs.
 * Kind 0 reads a process's output to its end, then closes the service's server socket if no
 * management socket exists and that process is still current. Kind 1 launches controller.handle on
 * the IO dispatcher and returns at once. Any other kind reports whether every record's use case is
 * listed by the camera characteristics.
 */
package app.vpn.bridge

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import com.pelrevo.app.openvpn.OmenOpenVpnService
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vpn.service.VpnController

class ProcessStateTask(
    val target: Any?,
    val argument: Any?,
    val kind: Int
) : () -> Any {

    /**
     * A kind paired with mismatched target or argument throws ClassCastException.
     */
    override fun invoke(): Any = when (kind) {
        0 -> drainOutput((target as OmenOpenVpnService), (argument as Process))
        1 -> launchHandler((target as VpnController), (argument as MethodChannel.Result))
        else -> isStreamUseCaseSupported((target as r.h0_2), (argument as List<E.R0_2>))
    }

    private fun drainOutput(service: OmenOpenVpnService, process: Process) {
        // Reads the process output until it ends; the lines themselves are discarded.
        runCatching {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { }
            }
        }
        // Checking that the process is still current stops an old process that ends later from
        // closing a newer one's socket.
        if (service.managementSocket == null && service.process === process) {
            service.closeServerSocket()
        }
    }

    private fun launchHandler(controller: VpnController, result: MethodChannel.Result) {
        controller.scope.launch(Dispatchers.IO) { controller.handle(result) }
    }

    private fun isStreamUseCaseSupported(holder: r.h0_2, records: List<E.R0_2>): Boolean {
        val characteristics = holder.m
        // The stream use case key exists only from API 33.
        if (Build.VERSION.SDK_INT < 33) return false
        val supported: LongArray? = characteristics.a(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES)
        if (supported == null || supported.isEmpty()) return false
        val useCases = supported.toHashSet()
        // An empty records list gives true once the supported set is non-empty.
        return records.all { useCases.contains(it.c.a()) }
    }
}
