// Stand-in for Jetpack WindowManager's WindowInfoTrackerCallbackAdapter: window layout updates to a Consumer on an Executor.
package androidx.window.java.layout;

import android.app.Activity;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Hands each added listener the current layout of its activity on the listener's executor. This
 * stand-in knows no folding hardware, so the layout it reports has no display features. A listener
 * removed before its executor runs gets nothing.
 */
public class WindowInfoTrackerCallbackAdapter {
    private final Set<Consumer<WindowLayoutInfo>> listeners = ConcurrentHashMap.newKeySet();

    public void addWindowLayoutInfoListener(Activity activity, Executor executor,
            Consumer<WindowLayoutInfo> consumer) {
        listeners.add(consumer);
        WindowLayoutInfo info = new WindowLayoutInfo(Collections.emptyList());
        executor.execute(() -> {
            if (listeners.contains(consumer)) {
                consumer.accept(info);
            }
        });
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
        listeners.remove(consumer);
    }
}
