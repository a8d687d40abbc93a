/*
 * Observes a lifecycle owner but ignores every event, so attaching it has no effect.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OwnerEventObserver(
  val owner: AppOwner,
) : LifecycleEventObserver {
  override fun onStateChanged(
    source: LifecycleOwner,
    event: Lifecycle.Event,
  ) {
    // 不响应任何生命周期事件
  }
}
