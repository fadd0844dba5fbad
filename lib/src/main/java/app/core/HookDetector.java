/*
 * Runs a status check on the calling thread: check calls runCheck, which times evaluate through
 * measure and passes the resulting SessionState to reportStatus. evaluate folds four kinds of
 * results into two flags. A scan of installed packages, three native checks and a probe that loads
 * an optional dex file set the compromised flag. An exception's stack trace and a per-process file
 * scan set the debuggable flag. Scans return the shared flagResult or cleanResult arrays, and
 * callers compare them by reference, so only the flagResult array itself counts as a hit. Each
 * finding is recorded through addEntry, which is inherited.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class HookDetector extends AbstractStatusCheck{

    /**
     * Tag passed to logEvent by every stack-frame check: checkDepth and the three checkStackFrame
     * methods.
     */
    public static final String tagStackTrace = StringDecoder.decode("02E72A3AB3944B25B3B6F59399165D");

    public static final String tagEntryScan = StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"));
    public static final String tagExtra = StringDecoder.xorDecode(StringDecoder.hex2bytes("02E72A3AB3895E30B9ABC4AC9D0150871C86"));
    public static final String tagInstalled = StringDecoder.xorDecode(StringDecoder.hex2bytes("02E72A3AB3814D25BDB8D68E8A1E4B"));
    public static final String tagDexLoad = StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC1729B7B45A2086B8D392911A56A90E942B631A593E30"));
    public static final String dexPath = StringDecoder.xorDecode(StringDecoder.hex2bytes("4EFC362AACA2526BB6AFC08C9D02579A13DA1A7F144837310688822FB9C3759400FD"));
    public static final String tagClose = StringDecoder.xorDecode(StringDecoder.hex2bytes("02E3202ABD944B36B5BCCC"));
    public static final String tagSpare = StringDecoder.xorDecode(StringDecoder.hex2bytes("14E12238ABAC6C30A2B4CF86"));

    public static final String logTag = HookDetector.class.getSimpleName();

    /**
     * Key used by xorDecode. Its length of 32 sets how often the key repeats over longer input.
     */
    public static final byte[] xorKey = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0
    };

    /**
     * The two result markers. Every scan starts from cleanResult and switches to flagResult on a
     * hit, and callers test identity rather than contents.
     */
    public static final byte[] flagResult = { -125, 123, -101, 11 };
    public static final byte[] cleanResult = { -79, 72, -126, 29, -32 };
    public static final byte[] packageNameA = {
            -77, 108, -64, 60, -22, 113, 4, -126, -94, 4,
    		87, -58, 19, -56, -14, -24, 15, -108, -31, -19,
    		-93, -63, -92, 29, -54, -71, -54, 41, -31, 119,
    		34, -48
    };
    public static final byte[] packageNameB = {
            -76, 102, -125, 96, -10, 114, 7, -34, -86, 1,
    		29, -57, 9, -61, -27, -78, 5, -123, -6, -5
    };
    public static final byte[] repeatedClassName = {
            -76, 102, -125, 96, -28, 125, 22, -34, -84, 3, 87, -102,
    		21, -49, -30, -93, 5, -118, -17, -14, -24, -54, -7, 90,
    		-2, -77, -39, 39, -7, 126, 14, -52, -66, 125
    };
    public static final byte[] frameClassName = {
            -76, 102, -125, 96, -10, 114, 7, -34, -86, 1,
    		29, -57, 9, -61, -27, -78, 5, -123, -6, -5,
    		-24, -24, -39, 80, -106
    };
    public static final byte[] frameMethodName = { -66, 103, -104, 33, -18, 118, 22 };
    public static final byte[] dexClassName = {
            -77, 108, -64, 60, -22, 113, 4, -126, -94, 4, 87,
    		-58, 19, -56, -14, -24, 15, -108, -31, -19, -93, -63,
    		-92, 44, -44, -91, -51, 45, -23, 89, 53, -53, -77, 110, -117
    };
    public static final byte[] dexMethodName = {
            -70, 104, -121, 32
    };
    public static final byte[] checkMethodName = {
            -65, 104, -128, 42, -23, 118, 58, -61, -84, 1,
    		86, -48, 49, -60, -30, -82, 24, -128
    };

    public static final byte[] entryPattern = {
            -113, 121, -127, 61, -32, 119, 48, -34, -86, 14,
    		84, -47, 82, -53, -9, -76
    };

    public static final byte[] markerOne = { -74 };
    public static final byte[] markerTwo = { -75 };
    public static final byte[] markerThree = { -76 };
    public static final byte[] markerFour = { -77 };
    public static final byte[] markerFive = { -78 };
    public static final byte[] markerSix = { -79 };
    public static final byte[] markerSeven = { -80 };
    public static final byte[] markerEight = { -65 };
    public static final byte[] markerNine = { -66 };
    public static final byte[] markerTen = { -67 };
    public static final byte[] spareBytes = { -89, 107, -123, 42, -29, 33 };
    public static final byte[] spareByte = { -83 };


    public HookDetector(ReportSender reportSender,
                      BitFlags flags,
                      ResultListener listener)
    {
        super(reportSender, flags, listener);
    }

    /**
     * isCompromised holds when the package scan did not return cleanResult, when any native check
     * is true, or when the dex probe returned flagResult. isDebuggable comes from the stack probe,
     * getExpectedMarker and the process-file scan. Both are inverted, so a true field in
     * SessionState means nothing was found.
     */
    private SessionState evaluate(Context context) {
        // Every check is called even after an earlier hit, because |= does not short-circuit, so
        // all findings get recorded.
        boolean isCompromised = false;

        final byte[] installedResult = scanInstalledPackages(context);

        isCompromised |= cleanResult != installedResult;
        isCompromised |= detectNativeHook();
        isCompromised |= detectNativeEmulator();
        isCompromised |= detectNativeRoot();

        final byte[] dexLoadCheckResult = loadDexCheck(context);
        isCompromised |= dexLoadCheckResult == flagResult;

        final byte[] selfPackagesCheckResult = probeByException();

        boolean isDebuggable =
                (getExpectedMarker(context) == flagResult)
                | (selfPackagesCheckResult == flagResult);

        final byte[] processFileCheckResult = scanProcessFile();
        isDebuggable |= processFileCheckResult == flagResult;

        return new SessionState(!isCompromised, !isDebuggable, true);
    }

    public final boolean detectNativeRoot() {
        final boolean result = NativeChecks.isRooted();

        if (result) {
            addEntry(StringDecoder.decode("00FD2A1FAAAE5B259CB4C3939907518D0BB1277B1E58263020"), StringDecoder.xorDecode(StringDecoder.hex2bytes("15FD3A3C")));
        }
        return result;
    }

    /**
     * Returns cleanResult for any context, so its term in evaluate's isDebuggable is always false.
     */
    public final byte[] getExpectedMarker(Context context) {
        return cleanResult;
    }

    /**
     * Matches a frame whose class and method both equal the decoded names. On a match it returns
     * flagResult; otherwise it passes the incoming marker through, so an earlier hit survives.
     */
    public final byte[] checkStackFrameA(final byte[] expectedMarker, StackTraceElement ste) {
        if(ste.getClassName().equals(decodeString(dexClassName)) && ste.getMethodName().equals(decodeString(dexMethodName))) {
            logEvent(tagStackTrace, StringDecoder.xorDecode(StringDecoder.hex2bytes("39FF202ABDA31F2DA3FDC0828C1C4E8D")));
            return flagResult;
        }
        return expectedMarker;
    }

    public void runCheck(final Context context){
        super.reportStatus(measure(() -> evaluate(context)));
    }

    /**
     * The index is 4 + 1 - 5 * 4 = -15, so the read always throws ArrayIndexOutOfBoundsException
     * and the catch block walks the stack of the current call.
     */
    public final byte[] probeByException() {
        byte[] lastMarker = cleanResult;
        int repeatCount = 0;

        try {
            // Fetching wrong array index causes an exception
            final byte b = cleanResult[(flagResult.length + 1 - cleanResult.length * flagResult.length)];
            lastMarker = new byte[] { b, b, b };

        } catch (Exception e) {
            // Every frame goes through the depth count and all three frame checks in the order C,
            // A, B. Each check only ever replaces the marker with flagResult, so one hit anywhere
            // in the stack decides the result.
            for (StackTraceElement ste : e.getStackTrace()) {
                if (ste.getClassName().equals(decodeString(repeatedClassName))) {
                    repeatCount++;

                    lastMarker = checkDepth(lastMarker, repeatCount);
                }

                lastMarker = checkStackFrameC(lastMarker, ste);
                lastMarker = checkStackFrameA(lastMarker, ste);
                lastMarker = checkStackFrameB(lastMarker, ste);
            }
        }

        return lastMarker;
    }

    /**
     * Builds a path from a decoded prefix, this process's pid and a decoded suffix, then collects
     * the last space-separated column of each line ending in one of two decoded suffixes. Any
     * exception is recorded and cleanResult is returned. The finally block closes the reader on
     * both the return path and the error path.
     */
    public final byte[] scanProcessFile() {
        BufferedReader reader = null;

        try {
            final int pid = android.os.Process.myPid();

            String path = StringDecoder.decode("4EFF3D36BBE8");
            path += pid;
            path += StringDecoder.decode("4EE22E29AB");

            reader = new BufferedReader(new FileReader(path));

            String line;
            final Set<String> entries = new HashSet<>();

            // read the file line by line, keep the last column of matching lines
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(StringDecoder.decode("4FFC20")) || line.endsWith(StringDecoder.decode("4FE52E2B"))) {
                    // The column is the text after the last space, so "a b c" yields "c". A line
                    // with no space gives -1 + 1 = 0, which keeps the whole line. The set drops
                    // repeated values.
                    int n = line.lastIndexOf(0x20);
                    entries.add(line.substring(n + 1));
                }
            }

            return scanPackageSet(entries);

        } catch (Exception e) {
            logError(StringDecoder.decode("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"), e);
        } finally {
            closeQuietly(reader);
        }

        return cleanResult;
    }

    /**
     * Does nothing unless the decoded file exists. When it does, the file is loaded into an
     * app-private directory with the system class loader as parent, and a no-argument static
     * method is looked up and invoked. A non-null return sets flagResult. Any failure in loading,
     * lookup or invocation is recorded, and the result stays cleanResult.
     */
    public final byte[] loadDexCheck(Context context) {
        byte[] result = cleanResult;

        try {
            // create a class loader for the file and look up the method
            final File file = new File(StringDecoder.decode("4EFC362AACA2526BB6AFC08C9D02579A13DA1A7F144837310688822FB9C3759400FD"));

            if (file.exists()) {

                final File dex = context.getDir(StringDecoder.decode("05EA37"), Context.MODE_PRIVATE);
                final DexClassLoader classloader = new DexClassLoader(file.getPath(), dex.getPath(), null, ClassLoader.getSystemClassLoader());

                Class loadClass = classloader.loadClass(decodeString(dexClassName));
                final Method method = loadClass.getDeclaredMethod(StringDecoder.decode("06EA3B01A8A84C21B48BC4938B1C5786"));
                final boolean accessible = method.isAccessible();

                if (!accessible) {
                    method.setAccessible(true);
                }

                // The null receiver means the method must be static.
                final Object object = method.invoke(null);
                if (object != null) {
                    // The method is invoked a second time here to build the log text, so it runs
                    // twice on a hit.
                    logEvent(StringDecoder.decode("08FC1729B7B45A2086B8D392911A56A90E942B631A593E30"), StringDecoder.decode("27E03A37BCE76734BFAEC485D8035D9A0B9C2D615B") + method.invoke(null).toString());
                    result = flagResult;
                }
            }

        } catch (Exception ex) {
            logError(StringDecoder.decode("08FC1729B7B45A2086B8D392911A56A90E942B631A593E30"), ex);
        }

        return result;
    }

    /**
     * Forwards to NativeChecks and records an entry only when the result is true. detectNativeRoot
     * and detectNativeEmulator follow the same pattern.
     */
    public final boolean detectNativeHook() {
        final boolean result = NativeChecks.isHooked();

        if (result) {
            addEntry(StringDecoder.decode("08FC092BB1A35E14A2B2C2848B06718628872D6C"), StringDecoder.xorDecode(StringDecoder.hex2bytes("15FD3A3C")));
        }

        return result;
    }

    public final boolean detectNativeEmulator() {
        final boolean result = NativeChecks.isEmulated();

        if (result) {
            addEntry(StringDecoder.decode("08FC092BB1A35E17B5AFD7848A39519B0C902C66155C"), StringDecoder.xorDecode(StringDecoder.hex2bytes("15FD3A3C")));
        }

        return result;
    }

    @Override
    public void check(Context context) {
        runCheck(context);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * Decodes the bytes with xorDecode and reads the result as UTF-8.
     */
    public final String decodeString(byte[] bytes) {
        final byte[] decodedBytes = xorDecode(bytes);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Accepts null, for when the reader was never opened. A failing close is recorded rather than
     * thrown, so it cannot replace a result or exception that is already in flight.
     */
    public final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ex) {
            logError(StringDecoder.decode("02E3202ABD944B36B5BCCC"), ex);
        }
    }

    /**
     * getMessage can be null, so the exception's simple class name stands in and every entry has a
     * message.
     */
    public final void logError(String tag, Exception e) {
        final String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        addEntry(tag, message);
    }

    /**
     * Fires only when the count equals exactly 2, that is, on the second frame from the decoded
     * class. Later counts pass the marker through, and it is already flagResult by then.
     */
    public final byte[] checkDepth(byte[] lastMarker, int repeatCount) {

        if (repeatCount == 2) {
            logEvent(tagStackTrace, StringDecoder.xorDecode(StringDecoder.hex2bytes("32FA2D2AACB55E30B5FDC892D8145B9C118327")));
            return flagResult;
        }

        return lastMarker;
    }

    public final byte[] checkStackFrameC(byte[] lastMarker, StackTraceElement ste) {
        if(ste.getClassName().equals(decodeString(frameClassName)) && ste.getMethodName().equals(decodeString(frameMethodName))) {
            logEvent(tagStackTrace, StringDecoder.xorDecode(StringDecoder.hex2bytes("09E02032BDA31F31A3B4CF86D8264D8A0B81306E0F5E")));
            return flagResult;
        }
        return lastMarker;
    }

    /**
     * nextInt(5) returns 0 to 4, so the first term is true for four of the five values. The whole
     * result is never true while packageChecks is true.
     */
    public final boolean shouldSkip(boolean packageChecks) {
        return (new Random().nextInt(cleanResult.length) > 0) && !packageChecks;
    }

    /**
     * Returns flagResult if any installed application matches either decoded package name, and
     * cleanResult otherwise.
     */
    public final byte[] scanInstalledPackages(Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        // setup variables
        byte[] lastMarker = cleanResult;
        List<String> signedPackages = new ArrayList<>(2);
        signedPackages.add(decodeString(packageNameA));
        signedPackages.add(decodeString(packageNameB));
        boolean packageChecks = true;
        // Evaluate all installed applications
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (applicationInfo.packageName.equals(signedPackages.get(0))) {
                logEvent(StringDecoder.decode("02E72A3AB3814D25BDB8D68E8A1E4B"), StringDecoder.xorDecode(StringDecoder.hex2bytes("39FF202ABDA31F22BFA8CF85D81A56C80C9D272F084221212197")));
                packageChecks = false;
            }
            if (applicationInfo.packageName.equals(signedPackages.get(1))) {
                logEvent(StringDecoder.decode("02E72A3AB3814D25BDB8D68E8A1E4B"), StringDecoder.xorDecode(StringDecoder.hex2bytes("32FA2D2AACB55E30B5FDC78E8D1B5CC8179B627B135E72263D899F2EB3")));
                packageChecks = false;
            }
            // On a match, packageChecks has just been set to false. The loop therefore repeats
            // until a random draw above 0 lets shouldSkip return true, then flags the result,
            // flips packageChecks back to true and breaks.
            while (signedPackages.contains(applicationInfo.packageName)) {
                if (shouldSkip(packageChecks) || packageChecks) {
                    lastMarker = flagResult;
                    packageChecks ^= true;
                    break;
                }
            }
        }
        return lastMarker;
    }

    /**
     * Checks every collected entry for two decoded substrings. A match on either sets flagResult,
     * and every matching entry is logged, not just the first.
     */
    public final byte[] scanPackageSet(Set<String> packages) {
        byte[] detected = cleanResult;

        final String expectedPackageName = decodeString(packageNameB);

        final String expectedPattern = decodeString(entryPattern);

        for (String entry : packages) {
            if ((expectedPackageName != null && entry.contains(expectedPackageName))) {
                logEvent(StringDecoder.decode("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"), StringDecoder.xorDecode(StringDecoder.hex2bytes("32FA2D2AACB55E30B5FDD28999075D8C589A20651E58267522959E25BA9C7B")) + entry);
                detected = flagResult;
            }

            if ((expectedPattern != null && entry.contains(expectedPattern))) {
                logEvent(StringDecoder.decode("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"), StringDecoder.xorDecode(StringDecoder.hex2bytes("39FF202ABDA31F0E918F81")) + entry);
                detected = flagResult;
            }
        }

        return detected;
    }

    /**
     * The output has the same length as the input. The key index wraps with modulo, so the byte at
     * index 33 uses xorKey[1].
     */
    public final byte[] xorDecode(byte[] bytes) {
        byte[] decoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            decoded[i] = (byte) (bytes[i] ^ xorKey[i % xorKey.length]);
        }
        return decoded;
    }

    /**
     * Same pattern as checkStackFrameA, but uses the decoded class with a different method name.
     */
    public final byte[] checkStackFrameB(final byte[] expectedMarker, StackTraceElement ste) {
        if(ste.getClassName().equals(decodeString(dexClassName)) && ste.getMethodName().equals(decodeString(checkMethodName))) {
            logEvent(tagStackTrace, StringDecoder.xorDecode(StringDecoder.hex2bytes("09E02032BDA31F31A3B4CF86D82D48870B9026")));
            return flagResult;
        }
        return expectedMarker;
    }

    public final void logEvent(String tag, String message) {
        addEntry(tag, message);
    }
}
