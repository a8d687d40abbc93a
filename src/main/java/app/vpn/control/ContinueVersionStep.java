/*
 * Keeps the label and result of a suspended AppContainer.fetchServiceState call and, on resume,
 * calls that method again with itself, returning its value unwrapped.
 */
package app.vpn.control;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinueVersionStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueVersionStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this object as resuming.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetchServiceState(this);
    }
}
