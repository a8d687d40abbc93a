/*
 * Sends a captured state string to IRemoteInterface.setState as a two-argument suspending function
 * of (remote, continuation). create copies the string into a new instance bound to the remote, and
 * invoke runs that copy's body straight away, then returns Unit regardless of what the body
 * returned.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SetStateAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object remote;
    /**
     * Set once in the constructor and handed unchanged to every copy made by create.
     */
    public final String state;

    public SetStateAction(String str, Continuation continuation) {
        // Arity is fixed at 2, matching the remote and continuation arguments of invoke.
        super(2, continuation);
        this.state = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SetStateAction setStateAction = new SetStateAction(this.state, continuation);
        setStateAction.remote = obj;
        return setStateAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SetStateAction setStateAction = (SetStateAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setStateAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // A failure in the resume value is rethrown before setState runs.
        ResultKt.throwOnFailure(obj);
        iRemoteInterface.setState(this.state);
        return Unit.INSTANCE;
    }
}
