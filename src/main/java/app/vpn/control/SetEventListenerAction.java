/*
 * Installs or removes the remote event listener as a two-argument suspending function of (remote,
 * continuation). A Kotlin listener is wrapped in an EventCollector together with the shared
 * sessions map before it reaches IRemoteInterface.setEventListener. create binds a copy to a
 * remote, and invoke runs that copy at once and returns Unit.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SetEventListenerAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * May be null; the body then hands null to the remote.
     */
    public final Function1 listener;
    public Object remote;
    /**
     * The same map reference goes into each copy from create and into each EventCollector, so all
     * of them see one set of entries.
     */
    public final ConcurrentHashMap sessions;

    public SetEventListenerAction(Function1 listener, ConcurrentHashMap sessions, Continuation continuation) {
        super(2, continuation);
        this.listener = listener;
        this.sessions = sessions;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies share listener and sessions by reference; only remote differs per call.
        SetEventListenerAction setEventListenerAction = new SetEventListenerAction(this.listener, this.sessions, continuation);
        setEventListenerAction.remote = obj;
        return setEventListenerAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SetEventListenerAction setEventListenerAction = (SetEventListenerAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setEventListenerAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // Rethrows a failed resume value before the remote is touched.
        ResultKt.throwOnFailure(obj);
        Function1 function1 = this.listener;
        // A null listener is forwarded as null with no EventCollector built; otherwise the
        // collector pairs the sessions map with the listener.
        iRemoteInterface.setEventListener(function1 == null ? null : new EventCollector(this.sessions, function1));
        return Unit.INSTANCE;
    }
}
