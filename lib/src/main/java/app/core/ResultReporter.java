/*
 * Turns a SessionState into side effects in a fixed order: save its shouldShow bit, report the
 * state, queue one pending submission when values are missing, then send code 1 to the listener if
 * shouldShow holds.
 */
package app.core;

public abstract class ResultReporter extends ReportBatcher {
    public static final String KEY_A = StringDecoder.decode("");
    public static final String KEY_B = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));

    public final BitFlags flags;
    public final ResultListener logger;

    public ResultReporter(ReportSender module, BitFlags flags, ResultListener logger) {
        super(module);
        this.flags = flags;
        this.logger = logger;
    }

    public void report(SessionState result) {
        // The flag is saved first, so it persists even if reporting afterwards throws.
        storeFlag(result.shouldShow());
        reportResult(StringDecoder.decode(""), result);
        if (result.hasMissing()) {
            submitPending(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), 1);
        }
        if (result.shouldShow()) {
            logger.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("")));
        }
    }

    public final void storeFlag(boolean detected) {
        flags.setFlag(Flags.Keys.FLAG, detected);
    }
}
