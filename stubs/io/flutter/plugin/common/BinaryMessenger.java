/* Stand-in for the Flutter engine (not served): the io.flutter members this app calls, routing each
 * call to the handler set on its channel. The start (start/) plays the Dart side through it. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler a channel hands Dart's calls to; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** Native to Dart: a message (a MethodCall on a method channel) and its reply, or null. */
    void send(String channel, Object message, Object reply);
}
