/*
 * Resumes AppContainer.setCrashlytics by calling it again with this object, which carries the
 * saved label and the delivered result.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.setCrashlytics.
 */
public final class ContinueEnabledStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueEnabledStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object enabled;
        this.result = obj;
        // The sign bit marks a resume, so setCrashlytics reuses this continuation.
        this.label |= Integer.MIN_VALUE;
        enabled = this.owner.setCrashlytics(false, this);
        // The suspension marker is returned as is; anything else is wrapped in a Result.
        return enabled == CoroutineSingletons.COROUTINE_SUSPENDED ? enabled : new Result(enabled);
    }
}
