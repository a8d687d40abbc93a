package tasks

import com.pelrevo.app.services.FlClashXTileService

/** Kind 9, the only one built: redraws the tile. */
class SelectorTask(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        (target as FlClashXTileService).updateTileState()
    }
}
