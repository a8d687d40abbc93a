/*
 * Passes a captured enabled flag to IRemoteInterface.setCrashlytics as a two-argument suspending
 * function of (remote, continuation). create copies the flag into a new instance bound to the
 * given remote, and invoke runs that copy's body immediately and returns Unit whatever the body
 * yields.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SetCrashlyticsAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Fixed at construction and carried into every copy made by create.
     */
    public final boolean enabled;
    /**
     * Null until create stores the remote on a new copy.
     */
    public Object remote;

    public SetCrashlyticsAction(boolean enabled, Continuation continuation) {
        // The arity is fixed at 2 here, matching invoke's remote and continuation parameters.
        super(2, continuation);
        this.enabled = enabled;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SetCrashlyticsAction setCrashlyticsAction = new SetCrashlyticsAction(this.enabled, continuation);
        setCrashlyticsAction.remote = obj;
        return setCrashlyticsAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SetCrashlyticsAction setCrashlyticsAction = (SetCrashlyticsAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setCrashlyticsAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // A failed resume value is rethrown before setCrashlytics is reached.
        ResultKt.throwOnFailure(obj);
        iRemoteInterface.setCrashlytics(this.enabled);
        return Unit.INSTANCE;
    }
}
