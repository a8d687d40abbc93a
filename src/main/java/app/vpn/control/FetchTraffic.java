/*
 * Exposes IRemoteInterface.getTraffic as a two-argument suspending function of (remote,
 * continuation). invoke binds a fresh copy to the remote through create and runs it immediately;
 * since the body never suspends, the traffic value is returned directly.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class FetchTraffic extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the remote for one call; null on the instance built by the constructor.
     */
    public Object remote;

    public FetchTraffic(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Arity 2 matches the remote and continuation parameters of invoke.
        FetchTraffic fetchTraffic = new FetchTraffic(2, continuation);
        fetchTraffic.remote = obj;
        return fetchTraffic;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchTraffic) create((IRemoteInterface) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // Rethrows a failed resume value before getTraffic is called.
        ResultKt.throwOnFailure(obj);
        return iRemoteInterface.getTraffic();
    }
}
