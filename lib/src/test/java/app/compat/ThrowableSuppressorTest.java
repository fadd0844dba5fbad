/*
 * Checks that ThrowableSuppressor.addSuppressed records the second throwable in the first one's
 * suppressed list.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrowableSuppressorTest {
    @Test
    public void addSuppressedAttachesTheSecondThrowableToTheFirst() {
        Throwable cause = new IllegalStateException("write failed");
        Throwable closing = new RuntimeException("close failed");

        new ThrowableSuppressor().addSuppressed(cause, closing);

        // The expected array holds only closing, so a missing or duplicated entry fails the test.
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());
    }
}
