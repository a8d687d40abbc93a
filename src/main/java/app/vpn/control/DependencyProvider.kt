package app.vpn.control

import android.os.IBinder
import app.runnables.DefaultService
import app.runnables.SettingsProvider
import com.pelrevo.app.common.SavedParams
import com.pelrevo.app.common.ServiceDelegate
import com.pelrevo.app.common.getIntent
import com.pelrevo.app.service.IRemoteInterface
import com.pelrevo.app.service.RemoteService

// Supplies one of several lazily created values, selected by kind.
class DependencyProvider(val kind: Int) : () -> Any? {
    /**
     * Kind 0 builds a ServiceDelegate whose callbacks go through FunctionBridge kinds 0 and 1.
     * Kinds 1 to 5 map to SavedParams loaders, and any other kind yields
     * DefaultService.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> return ServiceDelegate(
                getIntent(RemoteService::class),
                { message: String -> FunctionBridge(0).invoke(message) }
            ) { binder: IBinder -> FunctionBridge(1).invoke(binder) as IRemoteInterface }
            1 -> return SavedParams.loadToggleAction()
            2 -> return SavedParams.loadPrefs()
            3 -> return SavedParams.loadCrashlyticsEnabled()
            4 -> return SavedParams.loadVpnActive()
            5 -> return SavedParams.loadQuickStartParams()
            6 -> return SettingsProvider(1)
            else -> return DefaultService()
        }
    }
}
