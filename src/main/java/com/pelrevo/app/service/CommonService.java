package com.pelrevo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelrevo.app.common.ServiceNotificationsKt;
import com.pelrevo.app.service.modules.SuspendModule;

import kotlin.Unit;

/**
 * The core run as a proxy alone, with no tunnel: RemoteService binds it when the options do not
 * enable the VPN, and starts and stops it through its ModuleLoader.
 */
public class CommonService extends Service {
    private final ModuleLoader loader = new ModuleLoader(this, new ServiceStubInvoker(3));

    @Override
    public void onCreate() {
        super.onCreate();
        loader.create();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return loader;
    }

    static Object onModuleLoad(ModuleLoader loader) {
        loader.onCreate(new ServiceStubInvoker(2));
        loader.install(new SuspendModule(loader.service));
        return Unit.INSTANCE;
    }

    static Object onServiceCreate(Service service) {
        ServiceNotificationsKt.ensureNotificationChannel(service);
        return Unit.INSTANCE;
    }
}
