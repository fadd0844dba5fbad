package app.core;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Builds every check once, on one shared listener and flag store. SyncManager runs them all at
 * start; CheckTask runs the periodic ones through the fields below.
 */
public final class CheckRegistry {
    public final RootDetector rootCheck;
    public final DebugCheck debugCheck;
    public final SourceCheck sourceCheck;
    public final SignatureCheck appCheck;
    public final HookDetector statusCheck;
    public final KeyPairCheck deviceCheck;
    public final StatusReporter keyMonitor;
    /**
     * Null when the keyguard service is unavailable.
     */
    public final KeyInvalidationCheck keyInvalidationCheck;

    public CheckRegistry(Context context, BitFlags flags, ReportSender sender, Client client) {
        ResultListener listener = new BroadcastReporter(context);
        AppConfig config = client.getAppConfig();
        this.rootCheck = new RootDetector(sender, flags, listener);
        this.debugCheck = new DebugCheck(sender, flags, listener);
        this.sourceCheck = new SourceCheck(sender, flags, listener, config);
        this.appCheck = new SignatureCheck(sender, flags, listener, config);
        this.statusCheck = new HookDetector(sender, flags, listener);
        this.deviceCheck = new KeyPairCheck(sender, listener, context, DeviceInfo.lock.get(context));
        this.keyMonitor = new StatusReporter(context, flags, listener);
        KeyguardChecker keyguard = KeyguardChecker.fromContext(context);
        this.keyInvalidationCheck = keyguard != null ? new KeyInvalidationCheck(keyguard, flags, listener) : null;
    }

    /**
     * In a fixed order; keyInvalidationCheck may be null.
     */
    public List<SecurityCheck> getChecks() {
        return Arrays.asList(rootCheck, debugCheck, sourceCheck, appCheck, statusCheck, deviceCheck, keyMonitor,
                keyInvalidationCheck);
    }
}
