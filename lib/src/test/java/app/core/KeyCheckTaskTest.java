package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Key;

import org.junit.Test;

public class KeyCheckTaskTest {

    static final class FakeKey implements KeyStore2.KeyStoreChecked {
        boolean ready;
        boolean fin;
        KeyStoreException2 readyError;
        int discards;

        @Override public boolean isFinal() { return fin; }
        @Override public boolean isReady() throws KeyStoreException2 {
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
        broken.readyError = new KeyStoreException2(-7772, "unavailable");
        try {
            new KeyCheckTask(broken).check();
            fail();
        } catch (KeyStoreException2 e) {
            assertSame(broken.readyError, e);
            assertEquals(0, broken.discards);
        }
    }
}
