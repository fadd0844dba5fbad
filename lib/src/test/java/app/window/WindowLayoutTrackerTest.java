/*
 * Checks that WindowLayoutTracker passes listeners through to the Jetpack callback adapter. Layout
 * info reaches a listener only when its executor runs the queued task, and a listener removed
 * before that task runs receives nothing.
 */
package app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTrackerTest {
    @Test
    public void listenerGetsTheLayoutOnItsExecutorUntilRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowLayoutTracker tracker = new WindowLayoutTracker(new WindowInfoTrackerCallbackAdapter());
        // The executor only queues tasks in this list, so the test decides when each delivery
        // runs.
        List<Runnable> executor = new ArrayList<>();
        List<WindowLayoutInfo> received = new ArrayList<>();
        Consumer<WindowLayoutInfo> listener = received::add;

        tracker.addListener(activity, executor::add, listener);
        assertTrue(received.isEmpty());
        executor.remove(0).run();
        assertEquals(1, received.size());
        assertTrue(received.get(0).getDisplayFeatures().isEmpty());

        // A second registration queues another delivery, and removing the listener before running
        // it must keep the count at 1.
        tracker.addListener(activity, executor::add, listener);
        tracker.removeListener(listener);
        executor.remove(0).run();
        assertEquals(1, received.size());
    }
}
