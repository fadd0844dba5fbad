/*
 * Turns a SessionState into a stored flag, a batched report and listener calls. reportResult first
 * writes DETECTED from hasMissing and then hands the result to the batcher under TAG. After that
 * it dispatches code 1 when something is missing and notifies the listener when shouldShow holds.
 * Those two tests are independent, so one result can trigger both.
 */
package app.core;

public abstract class CheckResultReporter extends ReportBatcher {
    public static final String TAG = StringDecoder.decode("05EA2D2CBF");

    public final BitFlags storage;
    public final ResultListener reporter;

    public CheckResultReporter(ReportSender reportSender, BitFlags sessionFlags,
                               ResultListener reporter) {
        super(reportSender);
        this.storage = sessionFlags;
        this.reporter = reporter;
    }

    public void reportResult(SessionState result) {
        setDetected(result.hasMissing());

        reportResult(TAG, result);

        if (StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A"))
                .equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")))) {
            if (result.hasMissing()) {
                dispatch(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")), 1);
            }
            if (result.shouldShow()) {
                reporter.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")));
            }
        }
    }

    public final void setDetected(boolean value) {
        storage.setFlag(Flags.Keys.DETECTED, value);
    }

    /**
     * Adds an entry whose key is the message text itself and whose value is a fixed decoded
     * string.
     */
    public void reportMessage(final String message) {
        super.addEntry(message, StringDecoder.decode("15FD3A3C"));
    }

}
