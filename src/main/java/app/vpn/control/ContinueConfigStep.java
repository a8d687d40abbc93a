/*
 * Resumes AppContainer.fetchAndroidVpnOptions by calling it again with this object, so the saved
 * label and the delivered result stored here steer where it continues.
 */
package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.fetchAndroidVpnOptions.
 */
public final class ContinueConfigStep extends ContinuationImpl {
    public int label;
    public Object result;
    public final AppContainer owner;

    public ContinueConfigStep(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object fetchAndroidVpnOptions;
        this.result = obj;
        // The sign bit marks a resume, telling fetchAndroidVpnOptions to reuse this continuation.
        this.label |= Integer.MIN_VALUE;
        fetchAndroidVpnOptions = this.owner.fetchAndroidVpnOptions(this);
        // Only the suspension marker escapes unwrapped; a finished value is returned inside a
        // Result.
        return fetchAndroidVpnOptions == CoroutineSingletons.COROUTINE_SUSPENDED ? fetchAndroidVpnOptions : new Result(fetchAndroidVpnOptions);
    }
}
