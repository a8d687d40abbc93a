/*
 * Calls IRemoteInterface.startListener as a two-argument suspending function of (remote,
 * continuation), carrying no data of its own. invoke obtains a copy bound to the remote from
 * create, runs its body immediately and returns Unit; the body never suspends, so the call
 * finishes before invoke returns.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class StartListenerAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Null on the constructed template; set only on copies made by create.
     */
    public Object remote;

    public StartListenerAction(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The copy always gets arity 2, whatever arity the template was built with.
        StartListenerAction startListenerAction = new StartListenerAction(2, continuation);
        startListenerAction.remote = obj;
        return startListenerAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StartListenerAction startListenerAction = (StartListenerAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        startListenerAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // Rethrows a failed resume value, so startListener runs only on success.
        ResultKt.throwOnFailure(obj);
        iRemoteInterface.startListener();
        return Unit.INSTANCE;
    }
}
