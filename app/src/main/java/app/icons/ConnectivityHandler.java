/*
 * Streams connectivity state to Dart over an event channel. The constructor picks a NetworkMonitor
 * implementation by SDK level. onListen stores the sink and pushes the monitor's current state at
 * once. After startMonitoring, each status map from the monitor's listener goes through whatever
 * sink is current at that moment, and stopMonitoring tells the monitor to stop listening.
 */
package app.icons;

import android.content.Context;
import android.os.Build;

import platform.NetworkListener;
import platform.NetworkMonitor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

public final class ConnectivityHandler implements EventChannel.StreamHandler {

    public final Context context;
    public final NetworkMonitor monitor;
    public NetworkListener statusListener;
    public EventChannel.EventSink eventSink;

    public static final EventChannel.EventSink getSink(ConnectivityHandler handler) {
        return handler.eventSink;
    }
    
    public ConnectivityHandler(
        Context context, 
        BinaryMessenger binaryMessenger
    ) {
        super();
        this.context = context;

        // Only API 29 through 33 are handled, with 31 and 32 sharing one implementation. Any other
        // level, such as 28 or 34, makes construction throw before the channel is registered.
        switch (android.os.Build.VERSION.SDK_INT) {
        case Build.VERSION_CODES.Q:
            monitor = new app.activity.support.ConnectivityMonitor(this.context);
            break;
        case Build.VERSION_CODES.R:
            monitor = new app.display.NetworkStateMonitor(this.context);
            break;
        case Build.VERSION_CODES.S:
            monitor = new app.hotspot.NetworkStateMonitor(this.context);
            break;
        case Build.VERSION_CODES.S_V2:
            monitor = new app.hotspot.NetworkStateMonitor(this.context);
            break;
        case Build.VERSION_CODES.TIRAMISU:
            monitor = new app.mirror.NetworkMonitor(this.context);
            break;
        default:
            throw new RuntimeException(
                "Unsupported Android version: " + android.os.Build.VERSION.SDK_INT
            );
        }

        new EventChannel(
            binaryMessenger, 
            "com.example.car_launcher/Connectivity"
        ).setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
        
        // A new listener gets the state without waiting for a change.
        if (eventSink != null) {
            eventSink.success(monitor.getConnectivityState());
        } 
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    public final void startMonitoring() {
        NetworkListener listener = new NetworkListener() {                
            @Override
            public void onStatusChanged(
                Context context, 
                HashMap<String, Integer> status
            ) {
                // The sink is looked up on every event rather than captured, so events after
                // onCancel are dropped and a later listener's sink is used.
                EventChannel.EventSink sink = ConnectivityHandler.getSink(ConnectivityHandler.this);
                if (sink != null) {
                    sink.success(status);
                }
            }
        };

        this.statusListener = listener;

        monitor.startListening(statusListener);
    }

    public final void stopMonitoring() {
        monitor.stopListening();
    }
}
