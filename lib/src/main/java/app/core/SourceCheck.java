/*
 * Checks the configured label against two decoded prefixes and the configured tags, and asks
 * NativeAppChecks for a signature, then reports both results as a SessionState. check calls start,
 * which passes buildResult to measure and then hands measure's result to reportStatus. buildResult
 * stores the label result as a flag before it runs the signature lookup. A label that matches no
 * prefix, and any signature that is found, are each recorded through addEntry.
 */
package app.core;

import android.content.Context;

public class SourceCheck extends SecurityCheckReporter {

    public final AppConfig config;
    public SourceCheck(ReportSender module, BitFlags store, ResultListener logger, AppConfig config) {
        super(module, store, logger);
        this.config = config;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    public final boolean isClean(Context context) {
        String signature = NativeAppChecks.getSignature(context, config.getTags());
        if(signature != null) {
            addEntry(StringDecoder.decode(""), signature);
        }
        return signature == null;
    }

    public static final String PATH_PREFIX_A = StringDecoder.decode("");
    public static final String PATH_PREFIX_B = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));

    public void start(Context context) {
        super.reportStatus(measure(() -> buildResult(context)));
    }

    private SessionState buildResult(final Context context) {
        // The label result is computed and stored through storeFlag before isClean runs, so the
        // stored flag does not depend on the signature lookup.
        boolean detected = checkLabel();
        this.storeFlag(detected);
        boolean clean = this.isClean(context);
        return new SessionState(detected, clean, true);
    }

    public final boolean checkPaths(String result) {
        if (result == null) {
            // A null label becomes a decoded string, so hasPrefix always receives a non-null
            // receiver for startsWith.
            result = StringDecoder.decode("");
        }

        boolean pathA = hasPrefix(result, StringDecoder.decode(""));
        boolean pathB = hasPrefix(result, StringDecoder.xorDecode(StringDecoder.hex2bytes("")));
        boolean pathConfig = false;
        for (String val : config.getTags()) {
            // Once any tag has matched, the || keeps pathConfig true, but the loop still visits
            // every remaining tag.
            pathConfig = pathConfig || hasPrefix(result, val);
        }

        boolean detected = pathB || pathA || pathConfig;
        if (!detected) {
            addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), result);
        }
        return detected;
    }

    public final boolean hasPrefix(String data, String prefix) {
        return data.startsWith(prefix);
    }

    public final boolean checkLabel() {
        return checkPaths(config.getLabel());
    }

    @Override
    public void check(Context context) {
        start(context);
    }

}
