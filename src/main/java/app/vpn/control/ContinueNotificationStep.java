/*
 * Resumes AppContainer.updateNotificationParams by calling it again with this object, whose label
 * and result fields hold the progress saved across the suspension.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.updateNotificationParams.
 */
public final class ContinueNotificationStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueNotificationStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object updateNotificationParams;
        this.result = obj;
        // The sign bit flags this object as resuming, so updateNotificationParams picks it up
        // instead of making a new continuation.
        this.label |= Integer.MIN_VALUE;
        updateNotificationParams = this.owner.updateNotificationParams(null, this);
        // COROUTINE_SUSPENDED is returned as is; any finished value is wrapped in a Result.
        return updateNotificationParams == CoroutineSingletons.COROUTINE_SUSPENDED ? updateNotificationParams : new Result(updateNotificationParams);
    }
}
