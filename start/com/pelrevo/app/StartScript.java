/*
 * Runs the app's Application and MainActivity under Robolectric and replays a script of acts,
 * printing what results from each. run prepares the device (an id, the native library folder, an
 * empty cache folder, a validated network), creates the bound services and starts MainActivity.
 * For each script line it then performs the act, lets time pass through settle and prints the
 * host's view. settle repeatedly calls playHost, which plays the system. playHost advances the
 * main looper by real elapsed time, answers VPN consent, pairs new bindings with recorded starts,
 * starts and destroys services and prints new tunnels. The static maps carry services, bindings,
 * notifications and widgets from one line to the next.
 */
package com.pelrevo.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.work.WorkManager;
import app.vpn.bridge2.ActionResolver;
import app.vpn.control.AppStates;
import app.vpn.control.VpnManager;
import com.pelrevo.app.service.CommonService;
import com.pelrevo.app.service.FlVpnService;
import com.pelrevo.app.service.RemoteService;
import com.pelrevo.app.services.FlClashXTileService;
import com.pelrevo.app.widgets.ModeWidgetProvider;
import com.pelrevo.app.widgets.OnOffWidgetProvider;
import engine.ProxyCore;
import host.ShadowLocalServerSocket;
import host.ShadowLocalSocket;
import host.ShadowTunBuilder;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the Application and MainActivity in Robolectric, then plays Dart's part, the
 * user's acts and the host's part from a script (-Dscript=FILE), one line each, printing every
 * reply, event, started service, tunnel, notification and placed widget:
 *   call CHANNEL METHOD [JSON]   a method call from Dart
 *   listen CHANNEL / cancel CHANNEL   an event stream from Dart
 *   shortcut START|STOP|CHANGE   a launcher shortcut (TempActivity)
 *   tile                         a quick-settings tile click
 *   boot                         the boot broadcast
 *   widget ACTION                a widget button's broadcast, to the receiver whose filter holds it
 *   place mode|onoff             the launcher places a widget
 *   consent grant|deny           how the user answers the next VPN consent requests
 *   pref KEY VALUE               Dart writes a setting (true/false, an integer, else a string)
 *   engine event TEXT            the proxy core raises an event
 *   engine traffic SENT RECEIVED the proxy core counts traffic
 *   crash MESSAGE                a thread of the app dies with an uncaught RuntimeException
 *   wait MILLIS                  lets MILLIS pass, for the app too
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class StartScript {
    // Set at the start of run and used by every helper.
    private static Application context;
    // MainActivity first, then each TempActivity a shortcut opens; consent requests are read
    // through the first.
    private static final List<Activity> activities = new ArrayList<>();
    /** The services that the app binds. */
    private static final List<Class<?>> BOUND = List.of(RemoteService.class, FlVpnService.class, CommonService.class);
    // One controller per service class, removed on destroy and created again on next need.
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Keyed by connection identity; maps each binding already paired to the service class it
    // binds, and tells which services are still bound.
    private static final Map<ServiceConnection, Class<?>> bindings = new IdentityHashMap<>();
    // The last title and text shown per notification id, so only changes are printed.
    private static final Map<Integer, String> notifications = new HashMap<>();
    // Insertion order keeps widgets printed in the order they were placed.
    private static final Map<Integer, Class<?>> widgets = new LinkedHashMap<>();
    // Applies to every consent request until the next consent line.
    private static boolean grant = true;
    // Increases by one per start, giving 1, 2, 3 to startCommand.
    private static int startId;
    // The wall-clock time up to which the main looper was last advanced.
    private static long clock;

    private static void out(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The system's part: the device's id, and the OpenVPN program where Android installs it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        // Resolved against the working directory.
        context.getApplicationInfo().nativeLibraryDir = new File("stubs/openvpn").getAbsolutePath();
        // The OpenVPN management socket's path is the cache folder itself (its name is hidden), which binds only while
        // empty; WorkManager's database leaves its lock file there on opening: open it now, then empty the folder.
        WorkManager.getInstance(context).getWorkInfosByTag("").get();
        try (Stream<Path> cached = Files.walk(context.getCacheDir().toPath())) {
            // Reverse order puts each entry before its parent folder, so folders are empty when
            // deleted.
            cached.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // A device's network is checked by the system (validated), which network-bound work waits for.
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network with internet that is validated.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        // Created before MainActivity so its first binds already find each binder.
        for (Class<?> type : BOUND) {
            service(type);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activities.add(activity);
        // Started after setup, so playHost idles only time passed during the script.
        clock = System.currentTimeMillis();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Prints each message the app sends to Dart instead of delivering it.
        dart.dartListener = (channel, message, reply) -> out("  dart <- " + channel + " " + describe(message));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            // Blank and comment lines are skipped without printing.
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            // The limit of four keeps the rest of the line in words[3], so JSON arguments may
            // contain spaces.
            String[] words = line.split("\\s+", 4);
            // Only a call's reply sets this, so other acts let their whole time span pass.
            AtomicBoolean done = new AtomicBoolean(false);
            switch (words[0]) {
                case "call": {
                    // Wrapping the text as the value of "a" lets any JSON value, whether number,
                    // string, array or object, be parsed and then converted.
                    Object args = words.length > 3 ? toJava(new JSONObject("{\"a\":" + words[3] + "}").get("a")) : null;
                    Object handler = dart.handlerFor(words[1]);
                    if (!(handler instanceof MethodChannel.MethodCallHandler)) {
                        out("  no handler on " + words[1]);
                        // continue skips settling and printing the state.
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
                        // cancel stops the stream and prints nothing from the sink.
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
                    // The shortcut's word is resolved into the intent action the activity reads.
                    Intent intent = new Intent(context, TempActivity.class).setAction(ActionResolver.INSTANCE.actionFor(context, words[1]));
                    // Kept so that a consent request it raises can be answered on it.
                    activities.add(Robolectric.buildActivity(TempActivity.class, intent).setup().get());
                    break;
                }
                case "tile": {
                    // A new tile service for each click; it is not kept between lines.
                    ServiceController<FlClashXTileService> tile = Robolectric.buildService(FlClashXTileService.class).create();
                    tile.get().onStartListening();
                    tile.get().onClick();
                    out("  tile state: " + tile.get().getQsTile().getState());
                    break;
                }
                case "boot":
                    // The receiver is called directly rather than through a broadcast.
                    new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                case "widget":
                    // setPackage restricts the broadcast to the app's own receivers.
                    context.sendBroadcast(new Intent(words[1]).setPackage(context.getPackageName()));
                    break;
                case "place": {
                    Class<? extends android.appwidget.AppWidgetProvider> type = words[1].equals("mode") ? ModeWidgetProvider.class : OnOffWidgetProvider.class;
                    int layout = words[1].equals("mode") ? R.layout.widget_mode_selection : R.layout.widget_on_off;
                    // createWidget returns the new widget id, kept with its provider class.
                    widgets.put(shadowOf(AppWidgetManager.getInstance(context)).createWidget(type, layout), type);
                    break;
                }
                case "consent":
                    grant = words[1].equals("grant");
                    // The answer takes effect at the next request; no time passes and nothing is
                    // printed.
                    continue;
                case "pref": {
                    SharedPreferences.Editor prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
                    // The limit of three keeps spaces inside the value.
                    String value = line.split("\\s+", 3)[2];
                    // "true" and "false" become booleans, digits with an optional minus become a
                    // long, anything else such as "1.5" stays a string.
                    if (value.equals("true") || value.equals("false")) prefs.putBoolean(words[1], Boolean.parseBoolean(value));
                    else if (value.matches("-?\\d+")) prefs.putLong(words[1], Long.parseLong(value));
                    else prefs.putString(words[1], value);
                    // commit writes synchronously, so the setting is there before the next act.
                    prefs.commit();
                    continue;
                }
                case "engine":
                    // Everything after "engine event" is the event text.
                    if (words[1].equals("event")) ProxyCore.emit(line.split("\\s+", 3)[2]);
                    else ProxyCore.count(Long.parseLong(words[2]), Long.parseLong(words[3]));
                    break;
                case "crash": {
                    String message = line.split("\\s+", 2)[1];
                    Thread thread = new Thread(() -> { throw new RuntimeException(message); });
                    thread.start();
                    // Joined so the thread has died before time is let pass.
                    thread.join();
                    break;
                }
                case "wait":
                    // The time itself passes in settle.
                    break;
                default:
                    out("  unknown act: " + words[0]);
                    // Unknown acts are reported and skipped without settling.
                    continue;
            }
            // A wait lets MILLIS pass, a call up to 5000 ms but ending at its reply, and any other
            // act 300 ms.
            settle(words[0].equals("wait") ? Long.parseLong(words[1]) : words[0].equals("call") ? 5000 : 300, done);
            showHost();
            // Stream acts print no state line.
            if (!words[0].equals("listen") && !words[0].equals("cancel")) {
                out("  state: service=" + AppStates.serviceState.getValue() + " published=" + VpnManager.state.getValue()
                        + " toggle=" + AppStates.vpnState.getState() + " mode=" + AppStates.mode.getValue());
            }
        }
    }

    /** Runs the main looper, with the app's clock following the run's, until the reply came or the time is up. */
    private static void settle(long millis, AtomicBoolean done) throws InterruptedException {
        // Runs playHost at least once and stops at the reply or the deadline; the last playHost
        // picks up what the last round started.
        long end = System.currentTimeMillis() + millis;
        do {
            playHost();
            if (done.get()) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        playHost();
    }

    /** The host's part between two looks: the clock, consent, started and stopped services, tunnels. */
    private static void playHost() {
        long now = System.currentTimeMillis();
        // Advances the main looper by the real time elapsed, so the app's timers fire as time
        // passes; max guards against a clock stepping back.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        // Robolectric keeps one list of requests for all activities: the asking one is the newest still open.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activities.get(0)).getNextStartedActivityForResult()) != null; ) {
            // The last activity not finishing is the one that asked.
            Activity activity = activities.stream().filter(open -> !open.isFinishing()).reduce((older, newer) -> newer).get();
            out("  VPN consent asked: the user " + (grant ? "grants" : "denies") + " it");
            // Once granted, the system holds the consent and asks no more.
            if (grant) ShadowVpnService.setPrepareResult(null);
            // The answer goes back as that activity's result for the request's intent.
            shadowOf(activity).receiveResult(asked.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        // Robolectric records each binding as a started service too, in the order of the new bindings.
        List<ServiceConnection> binds = new ArrayList<>();
        for (ServiceConnection connection : shadowOf(context).getBoundServiceConnections()) {
            // Only connections not yet paired count as new.
            if (!bindings.containsKey(connection)) binds.add(connection);
        }
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            // A start of a bound class while new connections remain records one binding, paired in
            // the order they were made; any other start is a real one.
            if (!binds.isEmpty() && BOUND.contains(type(intent))) {
                bindings.put(binds.remove(0), type(intent));
                continue;
            }
            ServiceController<? extends Service> service = service(type(intent));
            out("  service " + service.get().getClass().getSimpleName() + " started " + intent.getAction());
            // Flags 0 and the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(context).getNextStoppedService()) != null; ) {
            // A stopService call destroys the service now.
            destroy(type(intent));
        }
        // A stopped service lives on while it is bound.
        bindings.keySet().removeAll(shadowOf(context).getUnboundServiceConnections());
        // Iterates over a copy because destroy removes from the map.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf() && !bindings.containsValue(type)) destroy(type);
        }
        // Prints each tunnel built since the last look, draining the queue.
        for (ShadowTunBuilder.Tunnel tunnel; (tunnel = ShadowTunBuilder.made.poll()) != null; ) {
            out("  tun: " + tunnel);
        }
        // Runs the work that the steps above posted.
        ShadowLooper.shadowMainLooper().idle();
    }

    /** The one instance of a service, created on first need; binding hands out its binder. */
    private static ServiceController<? extends Service> service(Class<?> type) {
        // Creates the service once, then registers its binder for binds to its component.
        return services.computeIfAbsent(type, key -> {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> created = Robolectric.buildService((Class<? extends Service>) key).create();
            Intent intent = new Intent(context, key);
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, key), created.get().onBind(intent));
            return created;
        });
    }

    private static Class<?> type(Intent intent) {
        try {
            // Needs an explicit component; a class that cannot be loaded stops the run.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void destroy(Class<?> type) {
        // Nothing happens for a service not created or already destroyed.
        ServiceController<? extends Service> service = services.remove(type);
        if (service == null) return;
        service.destroy();
        out("  service " + type.getSimpleName() + " destroyed");
    }

    /** What the user sees after an act: notifications posted, changed or cancelled, and the placed widgets. */
    private static void showHost() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put(posted.getId(), shown);
            // Prints only new or changed notifications.
            if (!shown.equals(notifications.get(posted.getId()))) out("  notification " + posted.getId() + ": " + shown);
        }
        for (Integer id : notifications.keySet()) {
            // An id shown last time but gone now was cancelled.
            if (!now.containsKey(id)) out("  notification " + id + " cancelled");
        }
        notifications.clear();
        // Keeps this look for comparison after the next act.
        notifications.putAll(now);
        for (Map.Entry<Integer, Class<?>> widget : widgets.entrySet()) {
            View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget.getKey());
            if (widget.getValue() == ModeWidgetProvider.class) {
                String selected = "none";
                for (int id : new int[] {R.id.widget_btn_rule, R.id.widget_btn_global, R.id.widget_btn_direct}) {
                    TextView button = view.findViewById(id);
                    // The selected mode is the button drawn in black; with none it stays "none",
                    // with several the last wins.
                    if (button.getCurrentTextColor() == android.graphics.Color.BLACK) selected = button.getText().toString();
                }
                // Also prints the toggle's icon and whether its container is visible.
                out("  widget " + widget.getKey() + " mode: selected " + selected + ", toggle " + icon(view.findViewById(R.id.widget_toggle_btn))
                        + (view.findViewById(R.id.widget_toggle_container).getVisibility() == View.VISIBLE ? " shown" : " hidden"));
            } else {
                out("  widget " + widget.getKey() + " on/off: " + icon(view.findViewById(R.id.widget_on_off_btn)));
            }
        }
    }

    private static String icon(ImageView view) {
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        // -1 means the drawable was not made from a resource.
        return id == -1 ? "none" : context.getResources().getResourceEntryName(id);
    }

    private static String describe(Object message) {
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            return call.method + " " + call.arguments;
        }
        // Any message other than a MethodCall is printed as its string form.
        return String.valueOf(message);
    }

    // Converts parsed JSON into maps and lists recursively, the types a method call carries.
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
        // JSONObject.NULL becomes null; strings, numbers and booleans stay as org.json parsed
        // them.
        return json == JSONObject.NULL ? null : json;
    }
}
