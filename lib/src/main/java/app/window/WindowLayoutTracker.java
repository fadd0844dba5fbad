/*
 * Wraps the androidx callback adapter and forwards listener registration, so the consumer receives
 * window layout info for the given activity on the given executor. Removal passes the same
 * consumer instance back to the adapter.
 */
package app.window;

import android.app.Activity;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.Executor;

public class WindowLayoutTracker {
    public final WindowInfoTrackerCallbackAdapter adapter;

    public WindowLayoutTracker(WindowInfoTrackerCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    public void addListener(Activity activity, Executor executor, Consumer<WindowLayoutInfo> listener) {
        adapter.addWindowLayoutInfoListener(activity, executor, listener);
    }

    public void removeListener(Consumer<WindowLayoutInfo> listener) {
        adapter.removeWindowLayoutInfoListener(listener);
    }
}
