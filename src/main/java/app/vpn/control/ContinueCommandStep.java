/*
 * Resumes AppContainer.invokeAction by calling it again with this object, which carries the saved
 * label and the delivered result.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.invokeAction.
 */
public final class ContinueCommandStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueCommandStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object invokeAction;
        this.result = obj;
        // The sign bit marks a resume, so invokeAction reuses this continuation rather than
        // allocating a new one.
        this.label |= Integer.MIN_VALUE;
        invokeAction = this.owner.invokeAction(null, this);
        // The suspension marker passes through; any finished value comes back inside a Result.
        return invokeAction == CoroutineSingletons.COROUTINE_SUSPENDED ? invokeAction : new Result(invokeAction);
    }
}
