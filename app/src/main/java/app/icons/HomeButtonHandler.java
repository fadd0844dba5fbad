/*
 * Turns home intents into empty events on an event channel that the constructor registers. The
 * sink is set on listen and cleared on cancel.
 */
package app.icons;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class HomeButtonHandler implements EventChannel.StreamHandler {

    public EventChannel.EventSink eventSink;

    public HomeButtonHandler(BinaryMessenger binaryMessenger) {
        super();
        new EventChannel(binaryMessenger, 
            "com.example.car_launcher/HomeButton").
            setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    /**
     * getCategories returns null when an intent has no categories, hence the early return. Only
     * intents in CATEGORY_HOME send an event, with a null payload, and the event is dropped when
     * nobody listens.
     */
    public final void handleHomeIntent(Intent intent) {
        if (intent.getCategories() == null) {
            return;
        } else if (intent.getCategories().contains(Intent.CATEGORY_HOME)) {
            EventChannel.EventSink sink = eventSink;

            if (sink != null) {
                sink.success(null);
            }
        }
    }
}
