/*
 * Turns an IRemoteInterface.getCurrentProfileName call into a two-argument suspending function of
 * (remote, continuation). invoke makes a copy bound to the given remote through create and runs it
 * immediately; with no suspension point in the body, the profile name is returned directly.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class FetchCurrentProfileName extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The remote the body queries; it stays null until create stores a value on a fresh copy.
     */
    public Object remote;

    public FetchCurrentProfileName(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each call gets its own instance, so the template's remote is never changed.
        FetchCurrentProfileName fetchCurrentProfileName = new FetchCurrentProfileName(2, continuation);
        fetchCurrentProfileName.remote = obj;
        return fetchCurrentProfileName;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchCurrentProfileName) create((IRemoteInterface) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // Rethrows when the resume value holds a failure, ahead of the remote call.
        ResultKt.throwOnFailure(obj);
        return iRemoteInterface.getCurrentProfileName();
    }
}
