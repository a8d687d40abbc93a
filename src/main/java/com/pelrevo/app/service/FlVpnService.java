package com.pelrevo.app.service;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelrevo.app.common.ServiceNotificationsKt;
import com.pelrevo.app.service.models.VpnOptions;
import com.pelrevo.app.service.modules.SuspendModule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import engine.ProxyCore;
import kotlin.Unit;

/**
 * The core VPN's tunnel. RemoteService binds it and starts and stops it through its ModuleLoader;
 * started directly (at boot) it starts with the options in force, and the action
 * "com.pelrevo.app.service.STOP" stops it.
 */
public class FlVpnService extends VpnService {
    public static final String ACTION_STOP = "com.pelrevo.app.service.STOP";

    private final ModuleLoader loader = new ModuleLoader(this, new FlVpnServiceInvoker(this, 4));
    private ParcelFileDescriptor tun;

    @Override
    public void onCreate() {
        super.onCreate();
        loader.create();
    }

    /** The system binds with VpnService's own action; every other binding gets the loader. */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return loader;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            loader.stop();
        } else {
            try {
                loader.start();
            } catch (RuntimeException e) {
                Log.w("FlVpnService", "start failed: " + e.getMessage());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        loader.stop();
    }

    static Object onModuleLoad(FlVpnService service, ModuleLoader loader) {
        loader.onCreate(new FlVpnServiceInvoker(service, 1));
        loader.onStart(new FlVpnServiceInvoker(service, 2));
        loader.onStop(new FlVpnServiceInvoker(service, 3));
        loader.install(new SuspendModule(service));
        return Unit.INSTANCE;
    }

    static Object onServiceCreate(FlVpnService service, Service obj) {
        ServiceNotificationsKt.ensureNotificationChannel(obj);
        return Unit.INSTANCE;
    }

    /**
     * Builds the tunnel from the options in force (their address, all routes, their DNS server)
     * and hands it to the core. establish gives null while the app holds no VPN consent.
     */
    static Object onServiceStart(FlVpnService service, Service obj) {
        VpnOptions options = RemoteService.optionsInForce(obj);
        String[] address = options.ipv4Address.split("/");
        ParcelFileDescriptor fd;
        try {
            fd = service.new Builder()
                    .addAddress(InetAddress.getByName(address[0]), Integer.parseInt(address[1]))
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName(options.dnsServerAddress))
                    .establish();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        if (fd == null) {
            throw new IllegalStateException("VPN not prepared");
        }
        service.tun = fd;
        ProxyCore.startTun(fd.getFd(), new FlVpnServiceInvoker(service, 0));
        return Unit.INSTANCE;
    }

    static Object onServiceStop(FlVpnService service, Service obj) {
        ProxyCore.stopTun();
        ParcelFileDescriptor fd = service.tun;
        service.tun = null;
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
        return Unit.INSTANCE;
    }

    /** The core's sockets are protected from the tunnel. */
    static Object protectSocket(FlVpnService service, int fd) {
        return service.protect(fd);
    }
}
