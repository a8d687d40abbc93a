package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.postMessage.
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
        Object postMessage;
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        postMessage = this.owner.postMessage(null, this);
        // The suspension marker passes through unchanged. Any finished value is wrapped in Result.
        return postMessage == CoroutineSingletons.COROUTINE_SUSPENDED ? postMessage : new Result(postMessage);
    }
}
