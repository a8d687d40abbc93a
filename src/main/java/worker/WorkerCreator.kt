package worker

import android.content.Context

object WorkerCreator {
    /** Builds [className] through its (Context, WorkParams) constructor; null when that fails. */
    fun createWorker(context: Context, className: String, params: WorkParams): DelegateWorker? = try {
        Class.forName(className).getDeclaredConstructor(Context::class.java, WorkParams::class.java)
            .newInstance(context, params) as DelegateWorker
    } catch (e: Throwable) {
        null
    }
}
