/*
 * Resumes CallbackEmitter.emit by calling it again with this object; besides label and result it
 * holds a ConnectRequest and a Mutex, which this class never writes.
 */
package app.vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for CallbackEmitter.emit.
 */
public final class ContinueTrafficStep extends ContinuationImpl {
    public int label;
    public final CallbackEmitter owner;
    public ConnectRequest session;
    public kotlinx.coroutines.sync.Mutex sessionInfo;
    public Object result;

    /**
     * Takes any Continuation, not only a ContinuationImpl as the AppContainer steps do.
     */
    public ContinueTrafficStep(CallbackEmitter proxyUpdateLambda, Continuation continuation) {
        super(continuation);
        this.owner = proxyUpdateLambda;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object invoke;
        this.result = obj;
        // The sign bit marks a resume; emit's value is returned unwrapped.
        this.label |= Integer.MIN_VALUE;
        invoke = this.owner.emit(null, this);
        return invoke;
    }
}
