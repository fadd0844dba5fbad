/*
 * Runs synchronously a set of environment probes: debugger connection, the app's debuggable flag,
 * an emulator probe and a tracer value read from a file. It hands the combined SessionState to the
 * inherited reportResult, timed through measure. check(Context) goes through start, which builds
 * the result inside measure. Each probe that fires sends its own message through reportMessage
 * before returning true.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugCheck extends CheckResultReporter {

    public DebugCheck(ReportSender module, BitFlags store, ResultListener logger) {
        super(module, store, logger);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    private SessionState buildResult(final Context context) {

        // Inverted return values
        boolean debugResult = isDebuggerAttached();
        // All four probes run into locals before any OR, so every probe can report its own
        // message. The first three are then OR-ed and the tracer result is kept apart. Both are
        // negated, so a debugger with no tracer gives SessionState(false, true, true).
        boolean debuggableResult = checkDebuggable(context);
        boolean emulatorResult = isEmulator();
        boolean tokenResult = checkTracerPid();

        debugResult |= debuggableResult;
        debugResult |= emulatorResult;
        return new SessionState(!debugResult, !tokenResult, true);
    }

    public final boolean checkDebuggable(Context context) {
        int flags = context.getApplicationInfo().flags;
        if( (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            reportMessage(StringDecoder.decode(""));
            return true;
        } else {
            return false;
        }
    }

    public void start(Context context) {
        super.reportResult(measure(() -> buildResult(context)));
    }

    /**
     * Scans the file for the first line that starts with expectedValue, ignoring case. Only that
     * line decides the result. The text after the prefix and one separator character is parsed
     * with Integer.decode, and a value above zero counts as traced. A read or parse error, or no
     * matching line, yields false.
     */
    public final boolean checkTracerPid() {
        String expectedValue = StringDecoder.decode("");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    StringDecoder.xorDecode(StringDecoder.hex2bytes(""))
            )), 1000)) {

            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > expectedValue.length()) {
                    if (line.substring(0, expectedValue.length()).equalsIgnoreCase(expectedValue)) {
                        // Integer.decode also takes 0x hex and leading-zero octal forms. For
                        // example, a remainder " 1234" trims to 1234 and the method returns true.
                        int result = Integer.decode(line.substring(expectedValue.length() + 1).trim());
                        if (result > 0) {
                            reportMessage(StringDecoder.xorDecode(StringDecoder.hex2bytes("")));
                            return true;
                        } else {
                            return false;
                        }

                    }
                }
            }
        } catch (Exception ignored){}

        return false;
    }

    public final boolean isEmulator() {
        // Always false, so it never changes the OR in buildResult.
        return false;
    }

    public final boolean isDebuggerAttached() {
        boolean debugResult = Debug.isDebuggerConnected();

        if (debugResult) {
            reportMessage(StringDecoder.decode(""));
        }

        return debugResult;
    }

    @Override
    public void check(Context context) {
        this.start(context);
    }
}
