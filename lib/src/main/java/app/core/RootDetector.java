/*
 * Runs a fixed series of device integrity probes and reports their combined outcome. The probes
 * inspect files, installed packages, running processes, usage stats, shell command output, build
 * tags and native code. On a hit, a probe calls addEntry with a label and the evidence and returns
 * true. runAllChecks runs every probe, folds the results into three groups with non-short-circuit
 * ORs, and builds a SessionState from the negated group results, so a true field means that group
 * found nothing. check and reportResults wrap that call in measure and pass the outcome to the
 * inherited report.
 */
package app.core;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class RootDetector extends ResultReporter {


    public RootDetector(ReportSender reportSender, BitFlags sessionFlags,
                        ResultListener reporter) {
        super(reportSender, sessionFlags, reporter);
    }

    @Override
    public void check(final Context context) {
        reportResults(context);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * Runs command through Runtime.exec and returns the first token of its standard output,
     * trimmed, via readStream. It returns null when exec throws IOException, when the output is
     * empty or when no stream is available. Once the process has started, it is destroyed on every
     * path. Callers treat any non-null result as output.
     */
    public final String runCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            // destroy also closes the process's streams.
            try {
                InputStream inputStream = process.getInputStream();
                if (inputStream != null) {
                    return readStream(inputStream);
                }
            } finally {
                process.destroy();
            }
        } catch (IOException ignore) {
            // Do nothing here
        }
        return null;
    }

    /**
     * Flag 0 requests no extra metadata, and a package that is not installed yields null instead
     * of an exception.
     */
    public final ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }

    /**
     * The Scanner splits on a decoded delimiter, and next() takes only the first token, so
     * anything after the first delimiter match is dropped. An empty stream throws
     * NoSuchElementException, which is mapped to null.
     */
    public final String readStream(InputStream inputStream) {
        try {
            return new Scanner(inputStream).useDelimiter(StringDecoder.decode("3DCE")).next().trim();
        } catch (java.util.NoSuchElementException ignore) {
            return null;
        }
    }

    /**
     * Packages that are not installed are skipped, so the array can be shorter than packageNames
     * or empty.
     */
    public final String[] getSourceDirs(Context context, String[] packageNames) {
        List<String> sourceDirs = new ArrayList<>();

        for (String pkgName : packageNames) {
            ApplicationInfo appInfo = getAppInfo(context, pkgName);
            if (appInfo != null) {
                sourceDirs.add(appInfo.sourceDir);
            }
        }

        return sourceDirs.toArray(new String[sourceDirs.size()]);
    }

    /**
     * Gets a package list from native code, resolves the installed packages to their APK source
     * paths, and lets native code judge those paths. A null list returns false without adding an
     * entry.
     */
    public final boolean checkNativeAppPackages(Context context) {
        String[] nativeList = NativeBridge.getNativeList();

        if (nativeList == null) {
            return false;
        }

        boolean result = NativeBridge.checkPackages(getSourceDirs(context, nativeList));

        if (result) {
            addEntry(StringDecoder.decode("00FD2A18A8AC4C05A6BCC88D9917548D"),
                    StringDecoder.xorDecode(StringDecoder.hex2bytes("0FEE3B30AEA2")));
        }
        return result;
    }

    /**
     * Stops at the first existing path in rootPaths and records only that path.
     */
    public final boolean hasSuFile() {
        for (String path : CheckConstants.rootPaths) {
            if (new File(path).exists()) {
                addEntry(StringDecoder.decode("00FD2A1FB1AB5A3780AFC4929D1B4C"),
                        path);
                return true;
            }
        }

        return false;
    }

    /**
     * Each name in baseNames is tested under every prefix in emulatorNames via hasFileAt, and the
     * first hit ends both loops.
     */
    public final boolean hasSuPaths() {
        for (String path : CheckConstants.baseNames) {
            if (hasFileAt(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * path is concatenated directly onto each prefix with no separator added. For example, prefix
     * "/a/" and path "b" give "/a/b". The first existing combination is recorded.
     */
    public final boolean hasFileAt(String path) {
        for (String kitName : CheckConstants.emulatorNames) {
            if (new File(kitName + path).exists()) {
                addEntry(StringDecoder.decode("00FD2A1BB1A95E36B9B8D2B18A104B8D1681"),
                        kitName + path);
                return true;
            }
        }

        return false;
    }

    /**
     * A successful getApplicationInfo means the package is installed, so the first installed name
     * in suspectPaths records an entry and returns true. NameNotFoundException moves on to the
     * next name.
     */
    public final boolean hasManagerPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : CheckConstants.suspectPaths) {
            try {
                pm.getApplicationInfo(packageName, 0);
                addEntry(StringDecoder.decode("09EE3C0BB7A84B2DBEBAF1809B1E598F1D860B61084F3339289F8F"),
                        StringDecoder.decode("15FD3A3C"));
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return false;
    }

    /**
     * Returns true when exec launches the path without an IOException and returns a stream.
     * Nothing is read, and the process is destroyed right away, so being launchable is the whole
     * test.
     */
    public final boolean canExecute(String path) {
        try {
            Process process = Runtime.getRuntime().exec(path);
            try {
                if (process.getInputStream() != null) {
                    return true;
                }
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Runs the same test as canExecute and adds an entry naming path on success.
     */
    public final boolean hasExecutableAt(String path) {
        final boolean result = canExecute(path);

        if (result) {
            addEntry(StringDecoder.decode("02EE211CA0A25C31A4B8E28E951859861C"),
                    path);
        }
        return result;
    }

    /**
     * Joins each prefix from kitNames to binaryName with a decoded separator and runs the result.
     * Any non-null output counts as found, and the first such prefix is recorded.
     */
    public final boolean hasBinaryInPaths(String binaryName) {
        for (String kitName : CheckConstants.kitNames) {
            if (runCommand(kitName + StringDecoder.decode("41") + binaryName) != null) {
                addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("02EE211CA0A25C31A4B8E28E951859861CA03166155C053D2D9983")),
                        kitName + StringDecoder.xorDecode(StringDecoder.hex2bytes("41")) + binaryName);
                return true;
            }
        }

        return false;
    }

    /**
     * Prepends a decoded prefix to command and compares the first trimmed token of the output with
     * value exactly; null or different output gives false. The entry records command and value
     * joined by a decoded separator.
     */
    public final boolean hasCommandOutput(String command, String value) {
        final String resultStr = runCommand(StringDecoder.decode("06EA3B29AAA84F64") + command);

        boolean result = (resultStr != null && resultStr.equals(value));

        if (result) {
            addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC1C20ABB35A2980AFCE919D074C913D84376E176F3D")),
                    command + StringDecoder.xorDecode(StringDecoder.hex2bytes("41B56F")) + value);
        }
        return result;
    }

    /**
     * Runs a fixed decoded command and returns the first trimmed token of its output, or null.
     * Unlike runCommand, it catches every Exception and not only IOException.
     */
    public final String readSystemProperty() {
        try {
            String commandArgs = StringDecoder.decode("06EA3B29AAA84F64A2B28F859D174D8F1F9420631E");

            Process process = Runtime.getRuntime().exec(commandArgs);
            try {
                InputStream inputStream = process.getInputStream();
                if (inputStream != null) {
                    return readStream(inputStream);
                }
            } finally {
                process.destroy();
            }
        } catch (Exception ignore) {
            // Do nothing here
        }
        return null;
    }

    /**
     * Asks native code directly, and on a hit records an entry with a fixed decoded value.
     */
    public final boolean hasNativeThreat() {
        boolean result = NativeBridge.hasNativeThreat();

        if (result) {
            addEntry(StringDecoder.decode("13E0202D96A64B2DA6B8"),
                    StringDecoder.xorDecode(StringDecoder.hex2bytes("15FD3A3C")));
        }

        return result;
    }

    /**
     * A null service or a null process list counts as no hit. Each running process name is matched
     * by substring against three decoded markers, and the first match is recorded.
     */
    public final boolean hasSuspiciousProcess(Context context) {
        ActivityManager am =
                (ActivityManager) context.getSystemService(StringDecoder.decode("00EC3B30AEAE4B3D"));
        if (am == null) {
            return false;
        }

        List<ActivityManager
                .RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (procList == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo i : procList) {
            String name = i.processName;

            if (name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA3F3CAAB44A")))
                    || name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA3F3CAAB24C21A2")))
                    || name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("0CEE2830ABAC")))) {
                addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC1D2CB6A9562AB78ED4B18A1A5B8D0B86277C3A58263C32939F3293C7359F06EA3D")),
                        name);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks back 100000000 ms, which is 100000 s or about 27.8 hours, of daily usage stats. Each
     * package name is matched against the same three substring markers used for processes. A
     * missing service counts as no hit.
     */
    public final boolean hasSuspiciousUsage(Context context) {
        UsageStatsManager usm =
                (UsageStatsManager) context.getSystemService(StringDecoder.decode("14FC2E3EBDB44B25A4AE"));
        if (usm == null) {
            return false;
        }

        long time = System.currentTimeMillis();
        List<UsageStats> stats =
                usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 100000000L, time);

        for (UsageStats i : stats) {
            String name = i.getPackageName();

            if (name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA3F3CAAB44A")))
                    || name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA3F3CAAB24C21A2")))
                    || name.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("0CEE2830ABAC")))) {
                addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC1D2CB6A9562AB78ED4B18A1A5B8D0B86277C284F332137B78A25BFC13E8C")),
                        name);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same three substring markers to the output of command. runCommand keeps only the
     * first token of the output, so only that token is searched.
     */
    public final boolean checkCommandOutput(String command) {
        String cmdRes = runCommand(command);

        boolean result = (cmdRes != null)
                && (cmdRes.contains(StringDecoder.decode("12FA3F3CAAB44A"))
                || cmdRes.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA3F3CAAB24C21A2")))
                || cmdRes.contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("0CEE2830ABAC"))));

        if (result) {
            addEntry(StringDecoder.decode("08FC1D2CB6A9562AB78ED4B18A1A5B8D0B86277C2B68"),
                    command);
        }

        return result;
    }

    /**
     * The output must equal the decoded constant exactly after trimming; null output gives false.
     */
    public final boolean hasRootProperty() {
        String property = readSystemProperty();

        boolean result = property != null
                && property.trim().equals(StringDecoder.decode("50"));

        if (result) {
            addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("02E72A3AB3974D2BA0B8D39581315D8A0D92256E195737")),
                    StringDecoder.xorDecode(StringDecoder.hex2bytes("15FD3A3C")));
        }

        return result;
    }

    /**
     * Runs a fixed decoded command and reports a hit when the first output token equals a decoded
     * expected value; null output is not a hit.
     */
    public final boolean hasSuWhoami() {
        String result = null;
        boolean behaviourResult;

        try {
            result = runCommand(StringDecoder.decode("06EA3B3CB6A15036B3B8"));
        } catch (NoSuchElementException ignore) {
            onMessage(StringDecoder.decode("08FC1C1CB4AE5131A894CFB19D0755810B9C346A36543630"),
                    ignore.getClass().getSimpleName());
        }

        behaviourResult = (result != null && result.equals(StringDecoder.decode("31EA3D34B1B44C2DA6B8")));

        if (behaviourResult) {
            addEntry(StringDecoder.decode("08FC1C1CB4AE5131A894CFB19D0755810B9C346A36543630"),
                    result);
        }

        return behaviourResult;
    }

    /**
     * Delegates to hasCommandOutput with a fixed command and expected value.
     */
    public final boolean hasSuBinaryWhich() {
        return hasCommandOutput(StringDecoder.decode("13E0613BADAE5320FEAEC48D911B4D90"), StringDecoder.xorDecode(StringDecoder.hex2bytes("51")));
    }

    /**
     * Tries four command and value pairs in order. The || stops at the first match, so this method
     * adds at most one entry.
     */
    public final boolean hasSuCommand() {
        return hasCommandOutput(StringDecoder.decode("08E1262DF6B44927FEB0C086910653B7089331"), StringDecoder.xorDecode(StringDecoder.hex2bytes("12FB2029A8A25B")))
                || hasCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("08E1262DF6B44927FEB0C086910653B70893316B")), StringDecoder.xorDecode(StringDecoder.hex2bytes("12FB2029A8A25B")))
                || hasCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("08E1262DF6B44927FEB0C086910653B70B903079125837")), StringDecoder.xorDecode(StringDecoder.hex2bytes("12FB2029A8A25B")))
                || hasCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("11EA3D2AB1B44B6ABDBCC6888B1E1680119127")), StringDecoder.xorDecode(StringDecoder.hex2bytes("50")));
    }

    /**
     * Splits an environment variable on a decoded separator and looks for a decoded file name in
     * each directory. The first directory that contains the file is recorded.
     */
    public final boolean hasSuInPath() {
        for (String path : System.getenv(StringDecoder.decode("31CE1B11")).split(StringDecoder.xorDecode(StringDecoder.hex2bytes("5B")))) {
            if (new File(path, StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA"))).exists()) {
                addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC1C2C97A96F25A4B5")), path);
                return true;
            }
        }

        return false;
    }

    /**
     * Build.TAGS is searched for a decoded substring, and the whole tag string is recorded as
     * evidence.
     */
    public final boolean hasTestKeysBuildTags() {
        String tags = Build.TAGS;

        boolean result = (tags != null && tags.contains(StringDecoder.decode("15EA3C2DF5AC5A3DA3")));

        if (result) {
            addEntry(StringDecoder.decode("00FD2A0DBDB44B0FB5A4D2A496145A841D91"), tags);
        }

        return result;
    }

    /**
     * This test is inverted: the hit is the absence of a fixed file, so a device without that file
     * is reported.
     */
    public final boolean hasMissingMarkerFile() {
        File f = new File(StringDecoder.decode("4EEA3B3AF7B45A27A5AFC895815A579C1996277D0F487C2F2D8A"));

        boolean result = !f.exists();

        if (result) {
            addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC002DB9845A36A4B4C7889B144C8D359C317C125535")),
                    StringDecoder.xorDecode(StringDecoder.hex2bytes("4EEA3B3AF7B45A27A5AFC895815A579C1996277D0F487C2F2D8A")));
        }

        return result;
    }

    /**
     * The first path in shellNames that this process is allowed to write is recorded, and the
     * method returns true.
     */
    public final boolean isSystemWritable() {
        for (String path : CheckConstants.shellNames) {
            if (new File(path).canWrite()) {
                addEntry(StringDecoder.decode("00FD2A1FB7AB5B21A2AEF6939101598A1490"), path);
                return true;
            }
        }
        return false;
    }

    /**
     * The probes stored in locals run first, in the order written. hasManagerPackage,
     * hasMissingMarkerFile and isSystemWritable run later, inside the OR expression, evaluated
     * left to right. A group result is true when any probe in that group hit.
     */
    public final SessionState runAllChecks(final Context context) {
        boolean testKeysTag = hasTestKeysBuildTags();

        boolean nativeAppPackages = checkNativeAppPackages(context);

        // Compares the command output with a decoded expected value; hasSuBinaryWhich later runs a
        // different command through the same helper.
        boolean suWhich = hasCommandOutput(StringDecoder.decode("13E0612ABDA44A36B5"), StringDecoder.xorDecode(StringDecoder.hex2bytes("51")));

        boolean suFile = hasSuFile();
        boolean suPaths = hasSuPaths();
        boolean suInPath = hasSuInPath();

        boolean activityManager = hasSuspiciousProcess(context);
        boolean eventManager = hasSuspiciousUsage(context);

        boolean nativeProcessList = checkCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("11FC")));
        boolean nativeSocketList = checkCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("11FC6F7499")));
        boolean nativeNetworkList = checkCommandOutput(StringDecoder.xorDecode(StringDecoder.hex2bytes("11FC6F74BD")));

        // Check 1; non-short-circuit ORs so every check runs and records its entry
        boolean test1Res = hasManagerPackage(context)
                | testKeysTag
                | nativeAppPackages
                | suWhich
                | suFile
                | suPaths
                | suInPath
                | activityManager
                | eventManager
                | nativeProcessList
                | nativeSocketList
                | nativeNetworkList
                | hasMissingMarkerFile()
                | isSystemWritable();

        // Check 2
        boolean nativeLib = hasNativeThreat();
        boolean suBin = hasBinaryInPaths(StringDecoder.xorDecode(StringDecoder.hex2bytes("12FA")));
        boolean suWhoami = hasSuWhoami();
        boolean suBinWhich = hasSuBinaryWhich();
        boolean suCommand = hasSuCommand();
        boolean rootProp = hasRootProperty();

        // All six group 2 probes have already run and recorded their entries, so the | here only
        // combines their values.
        boolean test2Res = nativeLib
                | suBin
                | suWhoami
                | suBinWhich
                | suCommand
                | rootProp;

        // Check 3
        boolean file = hasFileAt(StringDecoder.xorDecode(StringDecoder.hex2bytes("03FA3C20BAA847")));
        // The same decoded name is tested three ways: as a file under the emulatorNames prefixes,
        // as a directly launched path, and as a command under the kitNames prefixes.
        boolean exec = hasExecutableAt(StringDecoder.xorDecode(StringDecoder.hex2bytes("03FA3C20BAA847")));
        boolean bin = hasBinaryInPaths(StringDecoder.xorDecode(StringDecoder.hex2bytes("03FA3C20BAA847")));

        // Group 3 is a hit when any of the three forms succeeded.
        boolean test3Res = bin | file | exec;

        // Each argument is negated. For example, if only suFile hits, test1Res is true and the
        // arguments are false, true, true.
        return new SessionState(
                !test1Res, !test2Res, !test3Res
        );
    }

    /**
     * The checks run inside the lambda handed to measure, and report receives whatever measure
     * returns.
     */
    public void reportResults(final Context context) {
        super.report(measure(() -> runAllChecks(context)));
    }
}
