/*
 * Resumes AppContainer.fetchTotalTraffic by calling it again with this object, which carries the
 * delivered result and the resume label.
 */
package app.vpn.control;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.fetchTotalTraffic.
 */
public final class ContinueTokenStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueTokenStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume; fetchTotalTraffic's value is returned unwrapped.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetchTotalTraffic(this);
    }
}
