/*
 * Prints, rather than asserts, how far Guard.getInstance gets with a config built from the test
 * app's package name and empty arrays. It also prints the output of a CheckEntryRegistry, of a
 * KeyCheckTask over a fake key, of the keyguard and hardware feature queries, and of the device
 * ids. The first test catches every Throwable, so it never fails. The second test fails only if
 * one of its calls throws.
 */
package app.core;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config.ServiceConfig;

/**
 * The README's examples: how far the start gets, and the parts that need no hidden string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class GuardExample {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The config carries only the package name and empty tag arrays, with null in every other
        // slot.
        ServiceConfig config = new ServiceConfig(context.getPackageName(), null, new String[0], new String[0], null, null);
        // Catching Throwable also catches Errors, so a failed start is printed instead of failing
        // the test.
        try {
            Guard guard = Guard.getInstance(context, config);
            System.out.println("start: Guard ready, flags " + guard.flags);
        } catch (Throwable e) {
            System.out.println("start: stopped with " + e);
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by " + cause);
            }
            // Prints the first four frames of the direct cause, or of e itself when it has no
            // cause.
            StackTraceElement[] trace = (e.getCause() != null ? e.getCause() : e).getStackTrace();
            for (int i = 0; i < Math.min(4, trace.length); i++) {
                System.out.println("  at " + trace[i]);
            }
        }
    }

    @Test
    public void partsWithoutHiddenStrings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        CheckEntryRegistry registry = new CheckEntryRegistry();
        registry.register("root", Recorder.Outcome.PASS, 12L);
        registry.register("root", Recorder.Outcome.FAIL, null);
        registry.register("debug", Recorder.Outcome.PASS, null);
        System.out.println("registry: " + registry.toJson());

        // With isReady false and isFinal true, KeyCheckTask discards the key and check returns
        // true, as KeyCheckTaskTest shows.
        StoredKey.KeyStoreChecked key = new StoredKey.KeyStoreChecked() {
            @Override public boolean isFinal() { return true; }
            @Override public boolean isReady() { return false; }
            @Override public java.security.Key getKey() { return null; }
            @Override public void commit() { }
            @Override public void discard() { System.out.println("key task: discarded a key that was not ready"); }
        };
        System.out.println("key task: " + new KeyCheckTask(key).check());

        KeyguardChecker keyguard = KeyguardChecker.fromContext(context);
        // fromContext can return null, which is printed as no keyguard service instead of being
        // dereferenced.
        System.out.println("keyguard secured: " + (keyguard == null ? "no keyguard service" : keyguard.isSecured()));
        System.out.println("StrongBox: " + new SecureHardwareChecker(context).hasHardwareFeature());

        DeviceInfo info = DeviceInfo.lock.get(context);
        System.out.println("device ids: " + info.getPrimary() + " / " + info.getSecondary() + " / " + info.getTertiary());
    }
}
