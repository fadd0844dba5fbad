// Stand-in for the target display that the device's input keeps with a touch event (MotionEvent's native display id,
// which Robolectric's MotionEvent drops), so an event injected on a virtual display says which one.
package device;

import android.view.MotionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

@Implements(MotionEvent.class)
public class ShadowMotionEventDisplay extends ShadowMotionEvent {
    private static final Map<Long, Integer> displayIds = new ConcurrentHashMap<>();

    @Implementation
    protected static void nativeSetDisplayId(long nativePtr, int displayId) {
        displayIds.put(nativePtr, displayId);
    }

    @Implementation
    protected static int nativeGetDisplayId(long nativePtr) {
        return displayIds.getOrDefault(nativePtr, 0);
    }
}
