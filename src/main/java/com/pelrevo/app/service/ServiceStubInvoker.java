/*
 * Forwards one argument to a static binding or service callback chosen by the selector; unlike the
 * other invokers, it keeps no target object.
 */
package com.pelrevo.app.service;

import functions.ResultCallback;

import android.app.Service;
import android.os.IBinder;

public final class ServiceStubInvoker implements ResultCallback {
    public final int selector;

    public ServiceStubInvoker(int i) {
        this.selector = i;
    }

    @Override // functions.ResultCallback
    public final Object invoke(Object obj) {
        // Selector 0 casts the argument to String, 1 to IBinder and 2 to Service, and any other
        // value casts it to ModuleLoader.
        switch (this.selector) {
            case 0:
                return ServiceBindingCallbacks.onMessage((String) obj);
            case 1:
                return ServiceBindingCallbacks.onBinderReady((IBinder) obj);
            case 2:
                return CommonService.onServiceCreate((Service) obj);
            default:
                return CommonService.onModuleLoad((ModuleLoader) obj);
        }
    }
}
