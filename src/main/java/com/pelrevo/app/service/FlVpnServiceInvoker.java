/*
 * Routes a one-argument callback to one of five static service handlers, passing the stored
 * service first; the selector fixed at construction chooses the handler.
 */
package com.pelrevo.app.service;

import functions.ResultCallback;

import android.app.Service;

public final class FlVpnServiceInvoker implements ResultCallback {
    public final int selector;
    public final FlVpnService service;

    public FlVpnServiceInvoker(FlVpnService flVpnService, int i) {
        this.selector = i;
        this.service = flVpnService;
    }

    @Override // functions.ResultCallback
    public final Object invoke(Object obj) {
        // Selectors 0 to 3 map to protectSocket, onServiceCreate, onServiceStart and
        // onServiceStop; any other value falls through to onModuleLoad.
        switch (this.selector) {
            case 0:
                // Unboxing means a null argument throws NullPointerException here.
                return FlVpnService.protectSocket(this.service, ((Integer) obj).intValue());
            case 1:
                return FlVpnService.onServiceCreate(this.service, (Service) obj);
            case 2:
                return FlVpnService.onServiceStart(this.service, (Service) obj);
            case 3:
                return FlVpnService.onServiceStop(this.service, (Service) obj);
            default:
                return FlVpnService.onModuleLoad(this.service, (ModuleLoader) obj);
        }
    }
}
