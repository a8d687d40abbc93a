package app.vpn.control;

import com.pelrevo.app.service.IVoidInterface;

import app.vpn.bridge.NotificationChannel;

/**
 * Service-side stub that forwards invoke to an optional notification callback.
 */
public final class VoidCallbackAdapter extends IVoidInterface.Stub {
    public final NotificationChannel callback;

    public VoidCallbackAdapter(NotificationChannel notificationChannel) {
        this.callback = notificationChannel;
    }

    @Override // com.pelrevo.app.service.IVoidInterface
    public final void invoke() {
        NotificationChannel notificationChannel = this.callback;
        // With a null callback, invoke does nothing instead of throwing.
        if (notificationChannel != null) {
            notificationChannel.invoke();
        }
    }
}
