/*
 * Lets the remote service trigger an ActionNotifier through the IVoidInterface stub, forwarding
 * each invoke call to it.
 */
package app.vpn.control;

import com.pelrevo.app.service.IVoidInterface;

import app.vpn.bridge.ActionNotifier;

public final class VoidCallbackAdapter extends IVoidInterface.Stub {
    public final ActionNotifier callback;

    public VoidCallbackAdapter(ActionNotifier notifier) {
        this.callback = notifier;
    }

    @Override // com.pelrevo.app.service.IVoidInterface
    public final void invoke() {
        ActionNotifier notifier = this.callback;
        // With a null notifier the call does nothing.
        if (notifier != null) {
            notifier.invoke();
        }
    }
}
