package camera

import android.os.HandlerThread
import java.util.concurrent.Executor

/** The camera runtime as its reset (TaskRunnable kind 12) tears it down. */
class CameraRuntime(val cameraFactory: Factory, val handlerThread: HandlerThread?, val executor: Executor) {
    class Factory(val coordinator: Coordinator, val cameraTracker: Tracker)

    /** Concurrent-camera bookkeeping, guarded by [lock]. */
    class Coordinator {
        val lock = Any()
        val cameraIdMap = HashMap<String, Any>()
        val activeCameraInfos = ArrayList<Any>()
        val cameraIds = ArrayList<Any>()
        val modeListeners = ArrayList<Any>()
        var operatingMode = 0
    }

    fun interface Tracker {
        fun stop()
    }
}
