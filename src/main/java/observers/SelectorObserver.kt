package observers

import app.vpn.control.ServiceState
import com.pelrevo.app.services.FlClashXTileService

/** Kind 1, the only one built: each published state posts the tile's redraw to the main thread. */
class SelectorObserver(private val target: Any?, private val kind: Int) : (ServiceState) -> Unit {
    override fun invoke(state: ServiceState) {
        val tile = target as FlClashXTileService
        tile.handler.post(tile.refreshRunnable)
    }
}
