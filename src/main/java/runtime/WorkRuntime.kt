package runtime

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

/** WorkManager's runtime as the constraint-tracking worker reads it; [instance] is set when it starts. */
class WorkRuntime(val database: Database, val trackers: (Any) -> StateFlow<Boolean>, val workTaskExecutor: TaskExecutor) {
    fun interface Database {
        fun workSpecDao(): SpecDao
    }

    /** Work specs by id; null for an unknown id. */
    fun interface SpecDao {
        fun getSpec(id: String): Any?
    }

    class TaskExecutor(val taskCoroutineDispatcher: CoroutineDispatcher)

    companion object {
        lateinit var instance: WorkRuntime

        fun getInstance(context: Context): WorkRuntime = instance
    }
}
