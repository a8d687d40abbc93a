package app.vpn.control;

import w4.Continuation;
import y4.ContinuationImpl;

/**
 * Holds the resume state for ProxyUpdateLambda.invoke.
 */
public final class ContinueTrafficStep extends ContinuationImpl {
    public int label;
    public final ProxyUpdateLambda owner;
    public ConnectRequest session;
    public T4.d_2 sessionInfo;
    public Object result;

    public ContinueTrafficStep(ProxyUpdateLambda proxyUpdateLambda, Continuation continuation) {
        super(continuation);
        this.owner = proxyUpdateLambda;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object invoke;
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The result passes back unwrapped, with no Result around it.
        invoke = this.owner.invoke(null, this);
        return invoke;
    }
}
