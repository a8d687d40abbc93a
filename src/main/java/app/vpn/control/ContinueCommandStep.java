package app.vpn.control;

import s4.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for AppContainer.sendCommand.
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
        Object sendCommand;
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        sendCommand = this.owner.sendCommand(null, this);
        // The suspension marker passes through unchanged. Any finished value is wrapped in Result.
        return sendCommand == CoroutineSingletons.COROUTINE_SUSPENDED ? sendCommand : new Result(sendCommand);
    }
}
