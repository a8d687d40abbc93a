package camera

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** The camera's executor: runs commands on [delegate]; [lock] guards its shutdown. */
class CameraExecutor(val delegate: ExecutorService) : Executor {
    val lock = Any()

    override fun execute(command: Runnable) = delegate.execute(command)
}
