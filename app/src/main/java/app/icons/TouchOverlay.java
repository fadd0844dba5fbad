/*
 * Adds a plain View in its own overlay window and streams one event per touch on it to Flutter
 * over the Touch event channel. The window layout parameters come from a factory chosen once in
 * the constructor by exact SDK level. show and hide add and remove that single view, and
 * overlayView records whether it is shown.
 */
package app.icons;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import core.LayoutParamsFactory;

import app.activity.support.OverlayLayoutParamsProvider;

import app.display.LayoutParamsProvider;

import api31.Api31LayoutParamsFactory;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class TouchOverlay implements EventChannel.StreamHandler {
    @org.jetbrains.annotations.Nullable()
    public EventChannel.EventSink callback;
    @org.jetbrains.annotations.Nullable()
    public android.view.View overlayView;
    @org.jetbrains.annotations.NotNull()
    public final android.content.Context context;
    @org.jetbrains.annotations.NotNull()
    public final LayoutParamsFactory paramsProvider;
    
    public TouchOverlay(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    BinaryMessenger messenger) {
        super();
        this.context = context;
        int sdk = Build.VERSION.SDK_INT;
        LayoutParamsFactory provider;
        // Matches the exact SDK level, API 29 through 33, each to a factory; 31 and 32 share one
        // type.
        switch (sdk) {
            case Build.VERSION_CODES.Q:
                provider = new OverlayLayoutParamsProvider();
                break;
            case Build.VERSION_CODES.R:
                provider = new LayoutParamsProvider();
                break;
            case Build.VERSION_CODES.S:
                provider = new Api31LayoutParamsFactory();
                break;
            case Build.VERSION_CODES.S_V2:
                provider = new Api31LayoutParamsFactory();
                break;
            case Build.VERSION_CODES.TIRAMISU:
                provider = new app.mirror.LayoutParamsProvider();
                break;
            default:
                // Any other level, newer ones included, throws here, so construction fails
                // outright.
                throw new RuntimeException("Unsupported Android version: " + sdk);
        }
        paramsProvider = provider;
        // Registers this object as stream handler, so onListen and onCancel set and clear
        // callback.
        new EventChannel(messenger, "com.example.car_launcher/Touch").setStreamHandler(this);
    }
    
    @java.lang.Override()
    public void onListen(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments, @org.jetbrains.annotations.Nullable()
    EventChannel.EventSink events) {
        callback = events;
    }
    
    @java.lang.Override()
    public void onCancel(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments) {
        callback = null;
    }
    
    public final void show() {
        // At most one view is shown; a second show does nothing.
        if (overlayView != null) {
            return;
        }
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        WindowManager.LayoutParams params = paramsProvider.createLayoutParams();
        View view = new View(context);
        // Report every touch on the overlay to the Flutter side
        view.setOnTouchListener((touchedView, event) -> {
            EventChannel.EventSink sink = callback;
            if (sink != null) {
                // Each touch event sends null, carrying no coordinates or action.
                sink.success(null);
            }
            // The result of performClick decides whether the touch counts as consumed.
            return touchedView.performClick();
        });
        windowManager.addView(view, params);
        // Held only once added, so a failed add leaves show free to try again.
        overlayView = view;
    }
    
    public final void hide() {
        // Calling hide when nothing is shown does nothing.
        if (overlayView == null) {
            return;
        }
        context.getSystemService(WindowManager.class).removeView(overlayView);
        // Cleared after removal so that show can add a new view.
        overlayView = null;
    }
}
