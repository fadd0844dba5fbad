package app.core;

/**
 * Owns the BitFlags that every check writes its flag into, kept in the given preferences.
 */
public final class Flags {
    public final BitFlags bitFlags;

    public Flags(SecurePrefs prefs) {
        this.bitFlags = new BitFlags(prefs);
    }

    public BitFlags getBitFlags() {
        return bitFlags;
    }

    /**
     * One bit each: byte index and bit index in BitFlags. SecurePrefs starts a new store with two
     * bytes, which hold all of them.
     */
    public enum Keys {
        VERIFIED(0, 0),
        DETECTED(0, 1),
        PRIMARY(0, 2),
        SECONDARY(0, 3),
        STATUS_CHECK(0, 4),
        SECURITY_CHECK(0, 5),
        FLAG(0, 6),
        ENABLED(0, 7),
        DISABLED(1, 0);

        public final int index;
        public final int bit;

        Keys(int index, int bit) {
            this.index = index;
            this.bit = bit;
        }
    }
}
