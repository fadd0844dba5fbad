/*
 * Keeps copies of motion events under increasing numeric keys, in a shared instance created on
 * first use. addEvent stores a copy made by MotionEvent.obtain, queues its id in a min-ordered
 * queue and returns the key. takeEvent discards every stored event with a smaller id, then removes
 * and returns the one for the key. Example: after ids 1, 2 and 3 are added, taking 2 discards 1,
 * returns 2 and leaves 3.
 */
package app.window;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class TouchEventCache {
    public final LongSparseArray<MotionEvent> events = new LongSparseArray<>();
    public final PriorityQueue<Long> ids = new PriorityQueue<>();

    public static TouchEventCache instance = null;

    public static TouchEventCache getInstance() {
        if (instance == null) {
            instance = new TouchEventCache();
        }
        return instance;
    }

    public MotionEvent takeEvent(EventKey key) {
        while (!ids.isEmpty() && ids.peek() < EventKey.idOf(key)) {
            this.events.remove(ids.poll());
        }
        // The Long from the queue unboxes here, so ids compare by value.
        if (!ids.isEmpty() && ids.peek() == EventKey.idOf(key)) {
            ids.poll();
        }
        // Null when the key was already taken, or was discarded by an earlier take with a larger
        // key.
        MotionEvent event = this.events.get(EventKey.idOf(key));
        this.events.remove(EventKey.idOf(key));
        return event;
    }

    public EventKey addEvent(MotionEvent event) {
        EventKey key = EventKey.create();
        this.events.put(EventKey.idOf(key), MotionEvent.obtain(event));
        ids.add(EventKey.idOf(key));
        return key;
    }

    public static class EventKey {
        public final long id;

        /**
         * Shared by all caches; incrementAndGet makes the first id 1.
         */
        public static final AtomicLong idCounter = new AtomicLong(0);

        public EventKey(long id) {
            this.id = id;
        }

        public static long idOf(EventKey key) {
            return key.id;
        }

        public static EventKey create() {
            return of(idCounter.incrementAndGet());
        }

        public static EventKey of(long id) {
            return new EventKey(id);
        }

        public long getId() {
            return id;
        }
    }
}
