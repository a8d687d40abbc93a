package com.pelrevo.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;

import com.pelrevo.app.common.GlobalState;
import com.pelrevo.app.common.ServiceNotificationsKt;
import com.pelrevo.app.service.models.NotificationParams;
import com.pelrevo.app.service.modules.SuspendModule;

import java.util.ArrayList;
import java.util.List;

import functions.ResultCallback;

/**
 * A service's lifecycle as its load block sets it up: what runs when the service is created,
 * started and stopped (each callback gets the service), and the modules installed while it runs.
 * A started service is in the foreground with the ongoing notification; starting and stopping
 * are pushed as the service state START and STOP. The service hands the loader out as its local
 * binder, so RemoteService starts and stops the service through it.
 */
public final class ModuleLoader extends Binder {
    public final Service service;
    private ResultCallback create;
    private ResultCallback start;
    private ResultCallback stop;
    private final List<SuspendModule> modules = new ArrayList<>();
    private boolean started;

    public ModuleLoader(Service service, ResultCallback load) {
        this.service = service;
        load.invoke(this);
    }

    public void onCreate(ResultCallback callback) {
        create = callback;
    }

    public void onStart(ResultCallback callback) {
        start = callback;
    }

    public void onStop(ResultCallback callback) {
        stop = callback;
    }

    public void install(SuspendModule module) {
        modules.add(module);
    }

    public void create() {
        if (create != null) {
            create.invoke(service);
        }
    }

    /** A start that throws is stopped again, and the error goes on to the caller. */
    public synchronized void start() {
        long since = System.currentTimeMillis();
        // The foreground comes first: a service started for the foreground must enter it even
        // when its start then fails.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        ServiceNotificationsKt.startForegroundSafely(service, GlobalState.NOTIFICATION_ID, notification(since), type);
        try {
            if (start != null) {
                start.invoke(service);
            }
            if (!started) {
                for (SuspendModule module : modules) {
                    module.install();
                }
            }
            started = true;
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
        RemoteService.onStarted(this, since);
    }

    public synchronized void stop() {
        if (started) {
            for (SuspendModule module : modules) {
                module.uninstall();
            }
            started = false;
        }
        if (stop != null) {
            stop.invoke(service);
        }
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
        RemoteService.onStopped(this);
    }

    /** Shows the notification again, with the params now in force. */
    void redraw() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.notify(GlobalState.NOTIFICATION_ID, notification(RemoteService.startedAt));
    }

    // The title of the params (the app's name without them), the profile, the time since start.
    private Notification notification(long since) {
        NotificationParams params = RemoteService.notificationParams;
        String title = params != null ? params.title : service.getString(R.string.app_name);
        return ServiceNotificationsKt.buildServiceNotification(
                service, R.drawable.ic_notification, title, RemoteService.profileName, since);
    }
}
