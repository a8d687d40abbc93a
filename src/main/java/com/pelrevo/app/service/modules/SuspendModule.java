/*
 * Pauses the core while the screen is off. install registers a receiver for screen on and off
 * broadcasts, and each broadcast posts a SuspendModuleRunnable to the main thread. onSuspend and
 * onResume set ProxyCore.suspend to true or false. uninstall must follow a matching install, since
 * unregistering a receiver that was never registered throws.
 */
package com.pelrevo.app.service.modules;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import engine.ProxyCore;

/**
 * While installed in a running service, suspends the core when the screen goes off and resumes it
 * when the screen comes on.
 */
public final class SuspendModule {
    public final Service service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean off = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            // Given the filter, any action other than SCREEN_OFF is SCREEN_ON, which maps to 1.
            handler.post(new SuspendModuleRunnable(SuspendModule.this, off ? 0 : 1));
        }
    };

    public SuspendModule(Service service) {
        this.service = service;
    }

    public void install() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Not exported, so only system broadcasts and the app's own reach it.
        ContextCompat.registerReceiver(service, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void uninstall() {
        service.unregisterReceiver(receiver);
    }

    static void onSuspend(SuspendModule module) {
        ProxyCore.suspend(true);
    }

    static void onResume(SuspendModule module) {
        ProxyCore.suspend(false);
    }
}
