/*
 * Resumes AppContainer.setEventListener by calling it again with this object, whose label and
 * result fields carry the progress saved so far.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.setEventListener.
 */
public final class ContinueCollectStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueCollectStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object setEventListener;
        this.result = obj;
        // The sign bit flags this object as resuming, so by the Kotlin coroutine convention the
        // call below reuses it.
        this.label |= Integer.MIN_VALUE;
        setEventListener = this.owner.setEventListener(null, this);
        // COROUTINE_SUSPENDED passes through as is; a finished value is wrapped in a Result.
        return setEventListener == CoroutineSingletons.COROUTINE_SUSPENDED ? setEventListener : new Result(setEventListener);
    }
}
