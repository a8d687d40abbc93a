/* Stand-in for the Flutter engine (not served): the io.flutter members this app calls, routing each
 * call to the handler set on its channel. The start (start/) plays the Dart side through it. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    /** Dart's side of native-to-Dart sends: (channel, message, reply). */
    public interface DartListener {
        void onSend(String channel, Object message, Object reply);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    public volatile DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The handler native code set on a channel, which Dart's calls reach. */
    public Object handlerFor(String channel) {
        return handlers.get(channel);
    }

    @Override
    public void send(String channel, Object message, Object reply) {
        DartListener listener = dartListener;
        if (listener != null) listener.onSend(channel, message, reply);
    }
}
