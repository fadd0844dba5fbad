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
    public final RootCheck sourceCheck;
    public final SignatureCheck appCheck;
    public final HookDetector statusCheck;
    public final KeyStoreCheck deviceCheck;
    public final StatusReporter keyMonitor;
    /**
     * Null when the keyguard service is unavailable.
     */
    public final KeyStoreChecker keyStoreChecker;

    public CheckRegistry(Context context, BitFlags flags, ReportSender sender, Client client) {
        ResultListener listener = new BroadcastReporter(context);
        AppConfig config = client.getAppConfig();
        this.rootCheck = new RootDetector(sender, flags, listener);
        this.debugCheck = new DebugCheck(sender, flags, listener);
        this.sourceCheck = new RootCheck(sender, flags, listener, config);
        this.appCheck = new SignatureCheck(sender, flags, listener, config);
        this.statusCheck = new HookDetector(sender, flags, listener);
        this.deviceCheck = new KeyStoreCheck(sender, listener, context, DeviceInfo.lock.get(context));
        this.keyMonitor = new StatusReporter(context, flags, listener);
        KeyguardChecker keyguard = KeyguardChecker.fromContext(context);
        this.keyStoreChecker = keyguard != null ? new KeyStoreChecker(keyguard, flags, listener) : null;
    }

    /**
     * In a fixed order; keyStoreChecker may be null.
     */
    public List<SecurityCheck> getChecks() {
        return Arrays.asList(rootCheck, debugCheck, sourceCheck, appCheck, statusCheck, deviceCheck, keyMonitor,
                keyStoreChecker);
    }
}
