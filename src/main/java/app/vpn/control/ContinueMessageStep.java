/*
 * Resumes AppContainer.updateDns by calling it again with this object, which keeps the resume
 * label and the value delivered on resume.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.updateDns.
 */
public final class ContinueMessageStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueMessageStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object updateDns;
        this.result = obj;
        // The sign bit marks a resume, so updateDns reuses this continuation.
        this.label |= Integer.MIN_VALUE;
        updateDns = this.owner.updateDns(null, this);
        // The suspension marker passes through unchanged; a finished value is wrapped in a Result.
        return updateDns == CoroutineSingletons.COROUTINE_SUSPENDED ? updateDns : new Result(updateDns);
    }
}
