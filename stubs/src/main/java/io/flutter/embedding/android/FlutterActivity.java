// Stand-in for the Flutter embedding's FlutterActivity: an Activity that builds a FlutterEngine and shows a FlutterSurfaceView.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * In onCreate: builds the engine, hands it to configureFlutterEngine, sets a new FlutterSurfaceView
 * as the content and then hands the view to onFlutterSurfaceViewCreated. Subclasses register their
 * channels on the engine's DartExecutor in configureFlutterEngine.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        FlutterSurfaceView flutterSurfaceView = new FlutterSurfaceView(this);
        setContentView(flutterSurfaceView);
        onFlutterSurfaceViewCreated(flutterSurfaceView);
    }

    /** Called once from onCreate with the new engine, before the surface view exists. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Called once from onCreate with the surface view, after it is set as the content. */
    public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {
    }

    /** The engine built in onCreate; null before onCreate and after detachFromFlutterEngine. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** This activity, as the Context the app's code builds its helpers with. */
    public Context getContext() {
        return this;
    }

    /**
     * Lets go of the engine, as when another host takes it over. Nothing in this stand-in calls it
     * on its own (not onDestroy either).
     */
    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }
}
