/*
 * STAND-IN for the proxy core: the native engine behind RemoteService (it runs the tunnel's
 * traffic, answers actions, raises events, counts traffic). It is not served here, so this plain
 * class holds only the calls the service makes, and lets a test play the engine's part: set what
 * it answers (answer), raise an event (emit), count traffic (count).
 */
package engine;

import java.util.function.Consumer;
import java.util.function.Function;

import kotlin.jvm.functions.Function1;

public final class ProxyCore {
    /** What the engine answers to an action or a quick start; the stand-in answers the input. */
    public static volatile Function<String, String> answer = input -> input;

    public static volatile String dns;
    public static volatile boolean suspended;
    /** The tunnel's descriptor while started, -1 otherwise; protect keeps a socket out of it. */
    public static volatile int tunFd = -1;
    public static volatile Function1<? super Integer, ?> protect;

    private static Consumer<String> eventListener;
    private static boolean listening;
    private static long up, down, totalUp, totalDown;

    private ProxyCore() {
    }

    public static String invokeAction(String action) {
        return answer.apply(action);
    }

    public static String quickStart(String profile, String username, String password) {
        return answer.apply(profile);
    }

    public static void startTun(int fd, Function1<? super Integer, ?> protectSocket) {
        tunFd = fd;
        protect = protectSocket;
    }

    public static void stopTun() {
        tunFd = -1;
        protect = null;
    }

    public static void updateDns(String servers) {
        dns = servers;
    }

    public static void suspend(boolean value) {
        suspended = value;
    }

    public static synchronized void setEventListener(Consumer<String> listener) {
        eventListener = listener;
    }

    public static synchronized void startListener() {
        listening = true;
    }

    public static synchronized void stopListener() {
        listening = false;
    }

    /** An event of the engine: reaches the listener only while it is set and started. */
    public static void emit(String event) {
        Consumer<String> listener;
        synchronized (ProxyCore.class) {
            listener = listening ? eventListener : null;
        }
        if (listener != null) {
            listener.accept(event);
        }
    }

    public static synchronized void count(long sent, long received) {
        up += sent;
        down += received;
        totalUp += sent;
        totalDown += received;
    }

    /** Bytes since the last call, as JSON. */
    public static synchronized String getTraffic() {
        String traffic = "{\"up\":" + up + ",\"down\":" + down + "}";
        up = 0;
        down = 0;
        return traffic;
    }

    /** Bytes since the engine began, as JSON. */
    public static synchronized String getTotalTraffic() {
        return "{\"up\":" + totalUp + ",\"down\":" + totalDown + "}";
    }
}
