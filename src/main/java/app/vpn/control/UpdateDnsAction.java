/*
 * Forwards a captured DNS string to IRemoteInterface.updateDns as a two-argument suspending
 * function of (remote, continuation). create copies the string into a new instance bound to the
 * given remote; invoke runs that copy's body right away and always answers Unit, discarding the
 * body's own return value.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class UpdateDnsAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object remote;
    /**
     * Set once at construction and passed unchanged to each copy built by create.
     */
    public final String servers;

    public UpdateDnsAction(String str, Continuation continuation) {
        // Arity 2 matches invoke's remote and continuation parameters.
        super(2, continuation);
        this.servers = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        UpdateDnsAction updateDnsAction = new UpdateDnsAction(this.servers, continuation);
        updateDnsAction.remote = obj;
        return updateDnsAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UpdateDnsAction updateDnsAction = (UpdateDnsAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        updateDnsAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // Rethrows a failure carried in the resume value before updateDns is reached.
        ResultKt.throwOnFailure(obj);
        iRemoteInterface.updateDns(this.servers);
        return Unit.INSTANCE;
    }
}
