package com.pelrevo.app;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import app.vpn.bridge2.ActionResolver;
import app.vpn.control.AppStates;
import app.vpn.control.VpnManager;
import com.pelrevo.app.service.CommonService;
import com.pelrevo.app.service.FlVpnService;
import com.pelrevo.app.service.RemoteService;
import com.pelrevo.app.services.FlClashXTileService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the Application and MainActivity in Robolectric, then plays Dart's part and the
 * user's acts from a script (-Dscript=FILE), one line each, printing every reply and event:
 *   call CHANNEL METHOD [JSON]   a method call from Dart
 *   listen CHANNEL / cancel CHANNEL   an event stream from Dart
 *   shortcut START|STOP|CHANGE   a launcher shortcut (TempActivity)
 *   tile                         a quick-settings tile click
 *   boot                         the boot broadcast
 *   widget ACTION                a widget button (e.g. com.pelrevo.app.widget.ACTION_TOGGLE)
 *   wait MILLIS                  lets background work run
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
    private static void out(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric binds a service only to the binder it is told of: hand it each bound service's.
        for (Class<? extends Service> type : List.of(RemoteService.class, FlVpnService.class, CommonService.class)) {
            Intent intent = new Intent(context, type);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, type), Robolectric.buildService(type).create().get().onBind(intent));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.dartListener = (channel, message, reply) -> out("  dart <- " + channel + " " + describe(message));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            String[] words = line.split("\\s+", 4);
            AtomicBoolean done = new AtomicBoolean(false);
            switch (words[0]) {
                case "call": {
                    Object args = words.length > 3 ? toJava(new JSONObject("{\"a\":" + words[3] + "}").get("a")) : null;
                    Object handler = dart.handlerFor(words[1]);
                    if (!(handler instanceof MethodChannel.MethodCallHandler)) {
                        out("  no handler on " + words[1]);
                        continue;
                    }
                    ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(words[2], args), new MethodChannel.Result() {
                        public void success(Object result) { out("  reply: " + result); done.set(true); }
                        public void error(String code, String message, Object details) { out("  error: " + code + " " + message); done.set(true); }
                        public void notImplemented() { out("  not implemented"); done.set(true); }
                    });
                    break;
                }
                case "listen":
                case "cancel": {
                    EventChannel.StreamHandler handler = (EventChannel.StreamHandler) dart.handlerFor(words[1]);
                    if (words[0].equals("cancel")) {
                        handler.onCancel(null);
                        break;
                    }
                    handler.onListen(null, new EventChannel.EventSink() {
                        public void success(Object event) { out("  event " + words[1] + ": " + event); }
                        public void error(String code, String message, Object details) { out("  event error: " + code + " " + message); }
                        public void endOfStream() { out("  end of " + words[1]); }
                    });
                    break;
                }
                case "shortcut": {
                    Intent intent = new Intent(context, TempActivity.class).setAction(ActionResolver.INSTANCE.actionFor(context, words[1]));
                    TempActivity temp = Robolectric.buildActivity(TempActivity.class, intent).setup().get();
                    ShadowActivity.IntentForResult asked = shadowOf(temp).getNextStartedActivityForResult();
                    if (asked != null) {
                        out("  VPN consent asked: the user grants it");
                        shadowOf(temp).receiveResult(asked.intent, Activity.RESULT_OK, null);
                    }
                    break;
                }
                case "tile": {
                    ServiceController<FlClashXTileService> tile = Robolectric.buildService(FlClashXTileService.class).create();
                    tile.get().onStartListening();
                    tile.get().onClick();
                    out("  tile state: " + tile.get().getQsTile().getState());
                    break;
                }
                case "boot":
                    new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                case "widget":
                    new com.pelrevo.app.widgets.ModeWidgetProvider().onReceive(context, new Intent(words[1]));
                    break;
                case "wait":
                    settle(Long.parseLong(words[1]), new AtomicBoolean(false));
                    continue;
                default:
                    out("  unknown act: " + words[0]);
                    continue;
            }
            settle(words[0].equals("call") ? 5000 : 300, done);
            if (!words[0].equals("call") && !words[0].equals("listen") && !words[0].equals("cancel")) {
                out("  state: service=" + AppStates.serviceState.getValue() + " published=" + VpnManager.state.getValue()
                        + " toggle=" + AppStates.vpnState.getState() + " mode=" + AppStates.mode.getValue());
            }
        }
    }

    /** Runs the main looper until the reply came or the time is up. */
    private static void settle(long millis, AtomicBoolean done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.shadowMainLooper().idle();
            if (done.get()) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.shadowMainLooper().idle();
    }

    private static String describe(Object message) {
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            return call.method + " " + call.arguments;
        }
        return String.valueOf(message);
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
