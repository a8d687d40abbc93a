package com.pelrevo.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.pelrevo.app.common.GlobalState;
import com.pelrevo.app.common.SavedParams;
import com.pelrevo.app.common.ServiceDelegate;
import com.pelrevo.app.service.models.NotificationParams;
import com.pelrevo.app.service.models.VpnOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import engine.ProxyCore;
import functions.TriFunction;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * The bound service the app drives the core VPN through: its binder is an IRemoteInterface.Stub.
 * It binds FlVpnService (the tunnel) or CommonService (the proxy alone) as the options say, and
 * starts and stops it through that service's ModuleLoader. The state, the running service and
 * the callbacks belong to the process, so a service started without it (at boot) is seen too.
 */
public class RemoteService extends Service {
    /** Results and events larger than this go out in several chunks. */
    static final int CHUNK_SIZE = 256 * 1024;

    private static final String PREFS = "remote_service";
    private static final String OPTIONS = "vpn_options";

    private static final RemoteCallbackList<IStateCallback> callbacks = new RemoteCallbackList<>();
    private static volatile String state = "STOP";
    static volatile long startedAt;
    static volatile String profileName;
    static volatile NotificationParams notificationParams;
    private static volatile ModuleLoader running;
    private static ServiceDelegate<ModuleLoader> delegate;
    private static Intent boundIntent;

    private final IRemoteInterface.Stub stub = new IRemoteInterface.Stub() {
        @Override
        public void invokeAction(String action, ICallbackInterface callback) {
            sendChunks(ProxyCore.invokeAction(action), new CallbackInvoker(callback, 0));
        }

        /** The core starts with the profile; cb (when given) hears of it, then the result follows. */
        @Override
        public void quickStart(String profile, String username, String password, ICallbackInterface callback, IVoidInterface cb) {
            profileName = profile;
            String result = ProxyCore.quickStart(profile, username, password);
            if (cb != null) {
                try {
                    cb.invoke();
                } catch (RemoteException e) {
                    e.rethrowAsRuntimeException();
                }
            }
            sendChunks(result, new CallbackInvoker(callback, 1));
        }

        @Override
        public void updateNotificationParams(NotificationParams params) {
            notificationParams = params;
            ModuleLoader loader = running;
            if (loader != null) {
                loader.redraw();
            }
        }

        /** Waits at most timeoutMs for the service; a failed start surfaces to the caller. */
        @Override
        public void startService(VpnOptions options, long timeoutMs, IResultInterface timeoutCallback) {
            prefs(RemoteService.this).edit().putString(OPTIONS, options.toJson()).commit();
            Intent intent = new Intent(RemoteService.this, options.enable ? FlVpnService.class : CommonService.class);
            awaitService(intent, timeoutMs).start();
            try {
                timeoutCallback.onResult(startedAt);
            } catch (RemoteException e) {
                e.rethrowAsRuntimeException();
            }
        }

        /** Answers how long the stopped session ran, in ms. */
        @Override
        public void stopService(IResultInterface callback) throws RemoteException {
            long ran = startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt;
            ModuleLoader loader = running;
            if (loader != null) {
                loader.stop();
            }
            callback.onResult(ran);
        }

        /** Each event goes out under an id of its own, in chunks; null clears the listener. */
        @Override
        public void setEventListener(IEventInterface listener) {
            ProxyCore.setEventListener(listener == null ? null : event -> {
                String id = UUID.randomUUID().toString();
                sendChunks(event, (chunk, isLast, ack) -> {
                    listener.onEvent(id, (byte[]) chunk, (Boolean) isLast, (IAckInterface) ack);
                    return null;
                });
            });
        }

        @Override
        public void registerStateCallback(IStateCallback callback) {
            callbacks.register(callback);
        }

        @Override
        public void unregisterStateCallback(IStateCallback callback) {
            callbacks.unregister(callback);
        }

        @Override
        public String getServiceState() {
            return state;
        }

        @Override
        public void setState(String s) {
            changeState(s);
        }

        @Override
        public void setCrashlytics(boolean enabled) {
            GlobalState.INSTANCE.setCrashlytics(enabled);
        }

        @Override
        public void updateDns(String dns) {
            ProxyCore.updateDns(dns);
        }

        @Override
        public String getAndroidVpnOptions() {
            return prefs(RemoteService.this).getString(OPTIONS, null);
        }

        @Override
        public String getCurrentProfileName() {
            return profileName;
        }

        /** Millis since the start, null while stopped. */
        @Override
        public String getRunTime() {
            long since = startedAt;
            return since == 0 ? null : String.valueOf(System.currentTimeMillis() - since);
        }

        @Override
        public String getTraffic() {
            return ProxyCore.getTraffic();
        }

        @Override
        public String getTotalTraffic() {
            return ProxyCore.getTotalTraffic();
        }

        @Override
        public void startListener() {
            ProxyCore.startListener();
        }

        @Override
        public void stopListener() {
            ProxyCore.stopListener();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    /** The options of the last start, kept so that a service started at boot has them too. */
    static VpnOptions optionsInForce(Context context) {
        String json = prefs(context).getString(OPTIONS, null);
        return json == null ? null : VpnOptions.fromJson(json);
    }

    static void onStarted(ModuleLoader loader, long since) {
        running = loader;
        startedAt = since;
        // Read at boot to restore the core VPN, and by the OpenVPN tunnel to stop it.
        SavedParams.INSTANCE.setVpnActive(true);
        changeState("START");
    }

    static void onStopped(ModuleLoader loader) {
        if (running == loader) {
            running = null;
        }
        startedAt = 0;
        SavedParams.INSTANCE.setVpnActive(false);
        changeState("STOP");
    }

    /** The binding to the service is lost: the next start binds anew. */
    static synchronized void onDisconnected() {
        delegate = null;
        boundIntent = null;
    }

    /** Tells every registered callback; a callback whose process is gone is skipped. */
    private static synchronized void changeState(String s) {
        state = s;
        int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).onStateChanged(s);
                } catch (RemoteException ignored) {
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ModuleLoader awaitService(Intent intent, long timeoutMs) {
        ServiceDelegate<ModuleLoader> bound;
        synchronized (RemoteService.class) {
            if (delegate == null || !intent.filterEquals(boundIntent)) {
                delegate = new ServiceDelegate<>(intent, (Function1) new ServiceStubInvoker(0), (Function1) new ServiceStubInvoker(1));
                boundIntent = intent;
                delegate.bind();
            }
            bound = delegate;
        }
        Function2<CoroutineScope, Continuation<? super ModuleLoader>, Object> wait =
                (scope, continuation) -> bound.awaitService(timeoutMs, continuation);
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, wait);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the UTF-8 bytes of result in chunks of CHUNK_SIZE (at least one, the last flagged),
     * each one only after the receiver acked the one before. A receiver that is gone ends it.
     */
    static void sendChunks(String result, TriFunction send) {
        byte[] bytes = result.getBytes(StandardCharsets.UTF_8);
        int offset = 0;
        do {
            int end = Math.min(bytes.length, offset + CHUNK_SIZE);
            CountDownLatch acked = new CountDownLatch(1);
            IAckInterface ack = new IAckInterface.Stub() {
                @Override
                public void onAck() {
                    acked.countDown();
                }
            };
            try {
                send.invoke(Arrays.copyOfRange(bytes, offset, end), end == bytes.length, ack);
                acked.await();
            } catch (RemoteException e) {
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            offset = end;
        } while (offset < bytes.length);
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
