/*
 * Drives KeyCheckTask.check with a FakeKey whose ready and final answers, and whose isReady
 * failure, are set for each test, and which counts discards. A key that is not ready is discarded
 * once, and check returns true when its isFinal is true. A ready key is kept and check returns
 * false. An exception from isReady leaves check before any discard.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Key;

import org.junit.Test;

public class KeyCheckTaskTest {

    static final class FakeKey implements StoredKey.KeyStoreChecked {
        boolean ready;
        boolean fin;
        KeyStoreCheckException readyError;
        int discards;

        @Override public boolean isFinal() { return fin; }
        @Override public boolean isReady() throws KeyStoreCheckException {
            // A set readyError makes isReady throw before it can answer, which is how the error
            // test reaches check's failure path.
            if (readyError != null) throw readyError;
            return ready;
        }
        @Override public Key getKey() { return null; }
        @Override public void commit() { }
        @Override public void discard() { discards++; }
    }

    @Test
    public void discardsOnlyAKeyThatIsNotReadyAndAnswersIsFinal() throws Exception {
        FakeKey notReady = new FakeKey();
        notReady.fin = true;
        assertTrue(new KeyCheckTask(notReady).check());
        assertEquals(1, notReady.discards);

        FakeKey ready = new FakeKey();
        ready.ready = true;
        assertFalse(new KeyCheckTask(ready).check());
        assertEquals(0, ready.discards);
    }

    @Test
    public void keyStoreErrorPassesOnWithoutDiscard() {
        FakeKey broken = new FakeKey();
        broken.readyError = new KeyStoreCheckException(-7772, "unavailable");
        try {
            new KeyCheckTask(broken).check();
            fail();
        } catch (KeyStoreCheckException e) {
            // assertSame shows that check rethrows the very exception instance, not a wrapped
            // copy.
            assertSame(broken.readyError, e);
            assertEquals(0, broken.discards);
        }
    }
}
