// Stand-in for the Flutter embedding's BinaryMessenger: the named-channel registry that MethodChannel and EventChannel register their handlers with.
package io.flutter.plugin.common;

/**
 * Keeps one handler per channel name; a later handler for the same name replaces the earlier one,
 * and null removes it. Messages are plain Java objects; nothing is encoded.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
