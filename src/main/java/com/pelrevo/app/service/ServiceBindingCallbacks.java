package com.pelrevo.app.service;

import android.os.IBinder;

import com.pelrevo.app.common.GlobalState;

import kotlin.Unit;

/** The two callbacks of RemoteService's binding to FlVpnService or CommonService. */
final class ServiceBindingCallbacks {
    private ServiceBindingCallbacks() {
    }

    /** The binding was lost or refused: logged, and the next start binds anew. */
    static Object onMessage(String message) {
        GlobalState.INSTANCE.log(message);
        RemoteService.onDisconnected();
        return Unit.INSTANCE;
    }

    /** Both services hand out their ModuleLoader as their binder. */
    static Object onBinderReady(IBinder binder) {
        return (ModuleLoader) binder;
    }
}
