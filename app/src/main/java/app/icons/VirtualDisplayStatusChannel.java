/*
 * Streams status updates for virtual display views to Flutter over the VirtualDisplayStatus event
 * channel, with this object registered as handler in the constructor.
 */
package app.icons;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class VirtualDisplayStatusChannel implements EventChannel.StreamHandler {
    @org.jetbrains.annotations.Nullable()
    public EventChannel.EventSink listener;
    
    public VirtualDisplayStatusChannel(@org.jetbrains.annotations.NotNull()
    BinaryMessenger messenger) {
        super();
        new EventChannel(messenger, "com.example.car_launcher/VirtualDisplayStatus").setStreamHandler(this);
    }
    
    @java.lang.Override()
    public void onListen(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments, @org.jetbrains.annotations.Nullable()
    EventChannel.EventSink events) {
        listener = events;
    }
    
    @java.lang.Override()
    public void onCancel(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments) {
        listener = null;
    }
    
    public final void sendStatus(int viewId, @org.jetbrains.annotations.NotNull()
    java.lang.String packageName, boolean appStarted, boolean crashed) {
        EventChannel.EventSink listener = this.listener;
        if (listener != null) {
            // Sends a four-key map. For example, view 3 started without a crash gives viewId 3,
            // the given packageName, appStarted true and crashed false.
            listener.success(MapsKt.mapOf(TuplesKt.to("viewId", viewId), TuplesKt.to("packageName", packageName),
                    TuplesKt.to("appStarted", appStarted), TuplesKt.to("crashed", crashed)));
        }
    }
}
