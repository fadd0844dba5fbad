// Stand-in for the Flutter embedding's DartExecutor: the engine's messenger, with the calls the Dart side makes on named channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the handlers that channels register by name. invokeMethod, listen and cancel do what the
 * Dart code does on a channel, so a test or an example can play the Dart side: the replies come
 * back through the Result given, the events through the EventSink given. Like the real engine's
 * channels, these are meant for the main thread.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Calls method on channel as Dart's MethodChannel.invokeMethod does. With no handler on the
     * channel the reply is notImplemented, which Dart sees as a missing plugin.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /**
     * Starts listening on an event channel as Dart's receiveBroadcastStream does; the handler's
     * events go to sink. Throws IllegalStateException when no handler is set on the channel.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandler(channel).onListen(arguments, sink);
    }

    /** Stops listening on an event channel, as cancelling the Dart subscription does. */
    public void cancel(String channel, Object arguments) {
        streamHandler(channel).onCancel(arguments);
    }

    private EventChannel.StreamHandler streamHandler(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        return handler;
    }
}
