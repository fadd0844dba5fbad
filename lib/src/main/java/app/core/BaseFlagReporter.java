/*
 * Records detection outcomes as two persisted bits in a shared BitFlags store and sends code 1 to
 * a ResultListener when an outcome calls for it. recordEnabled notifies on a positive detection
 * and recordDisabled on a negative one. Both return their input unchanged, so callers can use them
 * inside conditions. Each store call is saved at once through BitFlags.
 */
package app.core;

public abstract class BaseFlagReporter implements SecurityCheck {

    public static final String KEY_STATE_A = StringDecoder.decode("");
    public static final String KEY_STATE_B = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));

    public final BitFlags store;
    public final ResultListener logger;

    public BaseFlagReporter(BitFlags store, ResultListener logger) {
        this.store = store;
        this.logger = logger;
    }

    public boolean recordEnabled(boolean detected) {
        storeEnabled(detected);

        if (detected) {
            logger.onResult(1, StringDecoder.decode(""));
        }

        return detected;
    }

    public boolean recordDisabled(boolean detected) {
        storeDisabled(detected);
        // The condition is the reverse of recordEnabled: the listener fires when nothing was
        // detected.
        if (!detected) {
            logger.onResult(1, StringDecoder.decode(""));
        }
        return detected;
    }

    public final void storeEnabled(boolean detected) {
        store.setFlag(Flags.Keys.ENABLED, detected);
    }

    public final void storeDisabled(boolean detected) {
        store.setFlag(Flags.Keys.DISABLED, detected);
    }
}
