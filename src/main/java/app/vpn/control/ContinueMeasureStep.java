/*
 * Resumes AppContainer.startService by calling it again with this object, which carries the saved
 * label and the delivered result.
 */
package app.vpn.control;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.startService.
 */
public final class ContinueMeasureStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueMeasureStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object startService;
        this.result = obj;
        // The sign bit marks this object as resuming.
        this.label |= Integer.MIN_VALUE;
        startService = this.owner.startService(null, 0L, this);
        // The value goes back without a Result wrapper, whether or not it is the suspension
        // marker.
        return startService;
    }
}
