/*
 * Forwards start and stop notices to Dart over an event channel that the constructor registers
 * this handler on. onListen stores the sink and onCancel clears it. notifyStart sends 0 and
 * notifyStop sends 1 through the current sink, and both drop the event while nobody listens.
 */
package app.icons;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActivityLifecycleHandler implements EventChannel.StreamHandler {

    public static final Companion companion = new Companion(null);

    public final Context context;
    public EventChannel.EventSink eventSink;

    public ActivityLifecycleHandler(Context context, BinaryMessenger binaryMessenger) {
        super();
        this.context = context;
        new EventChannel(
                binaryMessenger,
                "com.example.car_launcher/ActivityLifecycle")
                .setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    public final void notifyStart() {
        // Read into a local so the null check and the send use the same sink even if onCancel
        // clears the field in between.
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(0);
        }
    }

    public final void notifyStop() {
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(1);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
