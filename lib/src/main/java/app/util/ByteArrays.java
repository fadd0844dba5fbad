package app.util;

import java.util.Arrays;

public final class ByteArrays {

    /**
     * Overwrites every byte with zero, in place.
     */
    public static void clear(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }
}
