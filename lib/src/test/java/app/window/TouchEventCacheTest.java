/*
 * Checks that TouchEventCache hands out a key for each stored MotionEvent. takeEvent(key) returns
 * an event at the same position but not the same object, and drops that entry along with every
 * older one while newer entries stay.
 */
package app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchEventCacheTest {
    private static MotionEvent down(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0);
    }

    @Test
    public void takeEventReturnsTheStoredEventAndDropsOlderOnes() {
        TouchEventCache cache = new TouchEventCache();
        MotionEvent second = down(2f);
        TouchEventCache.EventKey first = cache.addEvent(down(1f));
        TouchEventCache.EventKey middle = cache.addEvent(second);
        TouchEventCache.EventKey last = cache.addEvent(down(3f));

        MotionEvent taken = cache.takeEvent(middle);

        assertNotSame(second, taken);
        assertEquals(2f, taken.getX(), 0f);
        // first was added before middle, so taking middle has already dropped it, and middle
        // itself is gone once taken.
        assertNull(cache.takeEvent(first));
        assertNull(cache.takeEvent(middle));
        assertNotNull(cache.takeEvent(last));
    }
}
