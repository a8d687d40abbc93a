/*
 * Pushes captured NotificationParams to IRemoteInterface.updateNotificationParams as a
 * two-argument suspending function of (remote, continuation). create builds a new instance holding
 * the same params reference and binds it to the remote; invoke runs that copy's body immediately
 * and returns Unit, so the remote call has finished by the time invoke returns.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;
import com.pelrevo.app.service.models.NotificationParams;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class UpdateNotificationAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The same object reference is handed to every copy and then to the remote, so changes to it
     * after construction are seen by later calls.
     */
    public final NotificationParams params;
    /**
     * Null until create stores a remote on a new copy.
     */
    public Object remote;

    public UpdateNotificationAction(NotificationParams notificationParams, Continuation continuation) {
        // Arity is fixed at 2 for the remote and continuation arguments.
        super(2, continuation);
        this.params = notificationParams;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        UpdateNotificationAction updateNotificationAction = new UpdateNotificationAction(this.params, continuation);
        updateNotificationAction.remote = obj;
        return updateNotificationAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UpdateNotificationAction updateNotificationAction = (UpdateNotificationAction) create((IRemoteInterface) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        updateNotificationAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IRemoteInterface iRemoteInterface = (IRemoteInterface) this.remote;
        // A failed resume value is rethrown before the remote is updated.
        ResultKt.throwOnFailure(obj);
        iRemoteInterface.updateNotificationParams(this.params);
        return Unit.INSTANCE;
    }
}
