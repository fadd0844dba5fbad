/*
 * Base for synchronous checks that record a pass or fail verdict in shared BitFlags and notify a
 * listener only on failure.
 */
package app.core;

public abstract class BaseCheckReporter implements SecurityCheck {
    public static final String TAG = StringDecoder.decode("29D8103BB9A45421B482CA8481064C870A90");

    public final BitFlags storage;
    public final ResultListener reporter;

    public BaseCheckReporter(BitFlags storage, ResultListener reporter) {
        this.storage = storage;
        this.reporter = reporter;
    }

    /**
     * Writes the VERIFIED flag before anything else, so the stored value is already set when
     * onResult runs. onResult is called with code 1 and TAG only when status is false; a passing
     * status is stored silently.
     */
    public void reportStatus(boolean status) {
        storeStatus(status);

        if (!status) {
            reporter.onResult(1, TAG);
        }
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    public final void storeStatus(boolean status) {
        storage.setFlag(Flags.Keys.VERIFIED, status);
    }
}
