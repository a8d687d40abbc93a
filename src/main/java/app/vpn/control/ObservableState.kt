/*
 * Writes through value reach both the flow's collectors and each listener added here; AppStates
 * keeps its tile listeners this way.
 */
package app.vpn.control

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A MutableStateFlow that also tells plain observers of each value set through `value`, on the
 * setting thread.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class ObservableState<T> private constructor(
    private val flow: MutableStateFlow<T>
) : MutableStateFlow<T> by flow {

    constructor(initial: T) : this(MutableStateFlow(initial))

    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    override var value: T
        get() = flow.value
        set(value) {
            flow.value = value
            // Listeners hear every set, even one equal to the current value, which the flow's
            // collectors would not see again.
            for (observer in observers) observer(value)
        }

    fun addObserver(observer: (T) -> Unit) {
        // Adding the same lambda again is ignored, so it is still called once per set.
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }
}
