package app.core;

/**
 * Base class for status-based security checks that report a single summary state.
 *
 * <p>This consolidates the logic around storing flags, sending reports, and notifying
 * listeners when a check is active.</p>
 */
public abstract class AbstractStatusCheck extends ReportBatcher {
    public static final String STATUS_TAG = StringDecoder.decode("09E02032AB");
    /**
     * Flag store updated with each result.
     */
    public final BitFlags store;
    /**
     * Notifier for user-facing status updates.
     */
    public final ResultListener notifier;

    public AbstractStatusCheck(ReportSender handler, BitFlags store, ResultListener notifier) {
        super(handler);
        this.store = store;
        this.notifier = notifier;
    }

    /**
     * Persist flag state, send a status report, and notify listeners.
     */
    public void reportStatus(SessionState report) {
        // Flag, report, pending count and notification all use the same tag. The pending count of
        // 1 is queued only when parts are missing, and the listener is told only when the state
        // should be shown.
        storeFlag(report.shouldShow());
        reportResult(StringDecoder.decode("09E02032AB"), report);
        if (report.hasMissing()) {
            submitPending(StringDecoder.xorDecode(StringDecoder.hex2bytes("09E02032AB")), 1);
        }
        if (report.shouldShow()) {
            this.notifier.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("09E02032AB")));
        }
    }

    public final void storeFlag(boolean shown) {
        this.store.setFlag(Flags.Keys.STATUS_CHECK, shown);
    }
}
