/*
 * Keeps the label and result of a suspended AppContainer.fetchTimestamp call and, on resume, calls
 * that method again with itself.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinueTimestampStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueTimestampStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object fetchTimestamp;
        this.result = obj;
        // The sign bit marks this continuation as resuming.
        this.label |= Integer.MIN_VALUE;
        fetchTimestamp = this.owner.fetchTimestamp(this);
        // The suspension marker passes through; a finished value is wrapped in a Result.
        return fetchTimestamp == CoroutineSingletons.COROUTINE_SUSPENDED ? fetchTimestamp : new Result(fetchTimestamp);
    }
}
