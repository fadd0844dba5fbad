package app.core;

/**
 * Base class for a check that stores its flag, reports its {@link SessionState}
 * and notifies the listener when the state should be shown.
 */
public abstract class SecurityCheckReporter extends ReportBatcher {
    public static final String DEFAULT_TAG = StringDecoder.decode("04E23A35B9B35036");
    public static final String DEFAULT_ID = StringDecoder.xorDecode(StringDecoder.hex2bytes("12E6222CB4A64B2BA2"));
    /**
     * Flag store updated with each result.
     */
    public final BitFlags store;
    /**
     * Notifier for user-facing status updates.
     */
    public final ResultListener notifier;

    public SecurityCheckReporter(ReportSender handler, BitFlags store, ResultListener notifier) {
        super(handler);
        this.store = store;
        this.notifier = notifier;
    }

    /**
     * The flag is stored before the report is sent. A pending count of 1 is queued only when the
     * state has missing parts, and the listener is told only when the state should be shown.
     */
    public void reportStatus(SessionState report) {
        storeFlag(report.shouldShow());
        reportResult(StringDecoder.decode("12E6222CB4A64B2BA2"), report);
        if (StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")).equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")))) {
            if (report.hasMissing()) {
                submitPending(StringDecoder.xorDecode(StringDecoder.hex2bytes("12E6222CB4A64B2BA2")), 1);
            }
            if (report.shouldShow()) {
                notifier.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("04E23A35B9B35036")));
            }
        }
    }

    public final void storeFlag(boolean shown) {
        this.store.setFlag(Flags.Keys.SECURITY_CHECK, shown);
    }
}
