package vpn.service

import android.app.Activity
import android.net.VpnService
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * Asks the VPN consent through the activity that built it; the activity forwards its
 * onActivityResult here.
 */
class VpnController(private val activity: Activity) {
    val scope = MainScope()

    private var pending: ((Boolean) -> Any?)? = null

    /** Calls back true at once when consent is held; else asks and calls back with the answer. */
    fun requestVpnPermission(callback: (Boolean) -> Any?) {
        val intent = VpnService.prepare(activity)
        if (intent == null) {
            callback(true)
            return
        }
        pending = callback
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_CODE) return
        val callback = pending ?: return
        pending = null
        callback(resultCode == Activity.RESULT_OK)
    }

    /** Answers whether the VPN consent is held. */
    suspend fun handle(result: MethodChannel.Result) {
        val granted = VpnService.prepare(activity) == null
        withContext(Dispatchers.Main) { result.success(granted) }
    }

    companion object {
        const val REQUEST_CODE = 1002
    }
}
